/*
 * Shows the controllers stored for one project as a grid of buttons, each labelled with a masked
 * serial number and the names of its widgets. The project id comes from the launching intent, and
 * FillGridByControllers reads the rows from the database once, in onCreate. Deleting goes from the
 * popup menu through a confirmation dialog to SaveControllerAsync. The grid item is removed only
 * when a controller-saved-events broadcast reports deleted, matched by the server id stored as
 * each view's tag. Leaving by Up or Back sets RESULT_OK for the caller.
 */
package com.lanvinix.smart.house;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.lanvinix.smart.house.customusercontrols.DescriptiveButtonWithOptions;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.HelperClasses.Loading;
import essentials.HelperClasses.WidgetHelper;
import essentials.HttpMethtods.SaveControllerAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.List;

import org.joda.time.DateTime;

public class ControllersActivity extends AppCompatActivity {
    private ControllersActivity _instance;
    private GridLayout _gridLayout;
    /**
     * Defaults to 0 when the launching intent has no projectId extra.
     */
    private long _projectIdFromServer;
    private List<ControllerRow> _controllers;
    private Loading _loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controllers);

        _instance = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.controllers);

        _projectIdFromServer = getIntent().getLongExtra("projectId",0);
        _gridLayout = (GridLayout)findViewById(R.id.grid_layout);

        FillGridByControllers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _controllerSavedReceiver, new IntentFilter("controller-saved-events"));

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerSavedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        } catch (Exception ex) {

        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Up reports RESULT_OK with an empty intent, whether or not anything was deleted.
        setResult(RESULT_OK, new Intent());
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK,new Intent());
        finish();
        super.onBackPressed();
    }

    /**
     * Clears the old children first, then rebuilds the grid from the database rows for
     * _projectIdFromServer. An exception stops the loop and leaves whatever views were already
     * added.
     */
    private void FillGridByControllers(){
        try {
            _controllers = ControllerRow.GetAll(this, _projectIdFromServer);

            _gridLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(this);
            for (ControllerRow row : _controllers) {
                View view = GenerateControllerRow(inflater, row);
                _gridLayout.addView(view);
            }
        }catch(Exception ex){

        }
    }

    private View GenerateControllerRow(LayoutInflater inflater, final ControllerRow row) {
        View view = inflater.inflate(R.layout.item_row_descriptive_button, _gridLayout, false);
        try {

            // The tag holds the server id as a boxed Long; RemoveView casts it back to long to
            // find the view to drop.
            view.setTag(row.GetIdFromServer());

            final DescriptiveButtonWithOptions btnItem = (DescriptiveButtonWithOptions) view.findViewById(R.id.btnItem);
            view.setTag(row.GetIdFromServer());
            btnItem.SetImageVisibility(View.GONE);
            btnItem.SetName(row.GetTypeName());

            // Only the characters from index 29 onward are shown after a fixed mask. A serial
            // shorter than 30 characters throws here; the catch logs it and returns the view with
            // only its name and image visibility set.
            String controllerSn = "****-******-" + row.GetSn().substring(29);

            String widgetsDescription = "";
            List<BaseWidgetRow> widgets = WidgetHelper.GetControllerWidgetsFromDB(_instance, row.GetIdFromServer());

            // Each name is followed by ", ". For Lamp and Fan the text becomes "Lamp, Fan, " (11
            // characters), which is trimmed to "Lamp, Fan," and then cut to its first 9
            // characters, giving "Lamp, Fan". With no widgets the text stays empty and the length
            // guard skips the cut.
            for(BaseWidgetRow widgetRow : widgets){
                widgetsDescription += widgetRow.GetName() + ", ";
            }

            // strip the trailing ", " separator
            if (widgetsDescription.length() >= 2)
                widgetsDescription = widgetsDescription.trim().substring(0, widgetsDescription.length() - 2);

            btnItem.SetDescription(controllerSn + "\n" + widgetsDescription);

            btnItem.setOnOptionsItemClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(_instance, v);
                    popup.inflate(R.menu.menu_delete);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_delete) {
                                AskDelete(row);
                            }
                            // Returning false leaves the click unconsumed; Delete is the only item
                            // acted on.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } catch (Exception ex) {
            Log.e("NBR_ITEMS", ex.getMessage());
        }
        return view;
    }

    /**
     * Confirming sends the whole row through SaveControllerAsync behind a loading dialog. Cancel,
     * or tapping outside since the dialog is cancelable, only closes it.
     */
    private void AskDelete(final ControllerRow row) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
        dialog.setTitle("Delete controller");
        dialog.setMessage("If you delete controller, every widget will be deleted related to it. do you want to delete?");
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The date is set on the in-memory row before saving; the grid is not changed here
                // and waits for the saved broadcast.
                row.SetDateDeleted(DateTime.now());

                _loading = new Loading();
                _loading.ShowLoading(_instance, "Deleting controller..");

                new SaveControllerAsync(_instance).execute(row);
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = dialog.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Walks the grid children and removes each one whose Long tag equals the given server id. A
     * failed cast, such as a child without a tag, is swallowed.
     */
    private void RemoveView(long IdFromServer){
        try{
            LayoutInflater inflater = LayoutInflater.from(_instance);

            for(int i = 0; i< _gridLayout.getChildCount(); i++){
                View viewItem = _gridLayout.getChildAt(i);
                if((long)viewItem.getTag() == IdFromServer){
                    _gridLayout.removeView(viewItem);
                }
            }
        }catch (Exception ex){

        }
    }


    private BroadcastReceiver _controllerSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as 0 and a missing deleted flag as false; saves that are not
            // deletions leave the grid untouched.
            long IdFromServer = intent.getLongExtra("id", 0);
            boolean isDeleted = intent.getBooleanExtra("deleted", false);

            if (isDeleted) {
                RemoveView(IdFromServer);
                // Along with removing the item, records in preferences that the project changed.
                SharedPreferenceProperties.SaveProjectChanged(context, true);
            }
        }
    };

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CancelLoading();
        }
    };

    /**
     * _loading stays null until a delete is confirmed, so an earlier cancel event does nothing.
     */
    private void CancelLoading(){
        try {
            if(_loading != null)
                _loading.CancelLoading();
        } catch (Exception ex){
        }
    }
}
