/*
 * Displays the app name and the installed package's version name under an up-arrow action bar
 * titled About. Selecting any menu item, the up arrow included, finishes the screen.
 */
package com.lanvinix.smart.house;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version; any menu item closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about);

        ((TextView)findViewById(R.id.lblAppName)).setText(R.string.app_name);
        // If the package lookup throws, the exception is swallowed and lblVersion keeps whatever
        // text its layout set.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.lblVersion)).setText("Version " + version);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        finish();
        return super.onOptionsItemSelected(item);
    }
}
