/*
 * Shows the user's formulas as rows in a grid, each row tagged with its server id so it can be
 * found again. A row's options menu mutes, activates, edits or deletes its formula. Mute,
 * activation and delete change the row object in place and send it through an async task behind a
 * spinner. Rows are redrawn or removed from the settings screen's result and from local
 * broadcasts, which arrive only while this screen is in the foreground.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButtonWithOptions;

import essentials.DB.DBRows.FormulaRow;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.SaveFormulaAsync;
import essentials.HttpMethtods.SetFormulaSettingsAsync;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FormulasActivity extends AppCompatActivity
{

    /**
     * Request code that routes the settings screen's result to the case in onActivityResult.
     */
    private final static int START_FORMULA_SETTINGS_ACTIVITY = 1000;

    private FormulasActivity _instance;

    private GridLayout _gridLayout;
    private FloatingActionButton _floatButtonNew;

    /**
     * Replaced by each mute, activate or delete action, so a cancel-loading event closes only the
     * latest spinner.
     */
    private Loading _loading;

    /**
     * An event with "deleted" true removes the row with that id; otherwise the row is redrawn or
     * added. Missing extras read as id 0 and not deleted.
     */
    private BroadcastReceiver _formulaSavedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long formulaId = intent.getLongExtra("id", 0);
            boolean formulaDeleted = intent.getBooleanExtra("deleted", false);
            if (formulaDeleted)
            {   // Delete formula row from gridview
                RemoveView(formulaId);
            }
            else // Modify or add
            {
                ReDrawOrCreate(formulaId);
            }
        }
    };

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CancelLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulas);
        _instance = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.formulas);

        _gridLayout = (GridLayout) findViewById(R.id.grid_layout);

        _floatButtonNew = (FloatingActionButton) findViewById(R.id.floatButtonNew);
        _floatButtonNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // New formula with default values
                FormulaRow row = new FormulaRow();
                row.SetDefaultValues();
                // The settings screen's result comes back through onActivityResult, which redraws
                // or adds the row.
                Intent intent = new Intent(_instance, FormulaSettingsActivity.class);
                intent.putExtra("formula", row);
                startActivityForResult(intent, START_FORMULA_SETTINGS_ACTIVITY);
            }
        });

        LoadUserFormulas();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Receivers are registered only while resumed; while the settings screen is open this
        // screen is paused, so that screen's outcome reaches here through onActivityResult
        // instead.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver,
                    new IntentFilter("cancel-loading-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_formulaSavedReceiver,
                    new IntentFilter("formula-saved-events"));
        }
        catch (Exception e){

        }
    }

    @Override
    protected void onPause() {

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_formulaSavedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        }
        catch (Exception e){

        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any action bar item, including up, returns RESULT_OK with an empty intent and closes the
        // screen.
        Intent retIntent = new Intent();
        setResult(RESULT_OK, retIntent);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        Intent retIntent = new Intent();
        setResult(RESULT_OK, retIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings screen returns its formula id under "id", and that row is redrawn or added.
        // When that screen closes without setting a result, data is null and the failure lands in
        // the catch, where it is logged.
        switch (requestCode)
        {
            case START_FORMULA_SETTINGS_ACTIVITY:
            {
                try
                {
                    long id = data.getExtras().getLong("id");
                    ReDrawOrCreate(id);
                }
                catch (Exception e)
                {
                    Log.e("onActivityResult", e.getMessage());
                }
            }
            break;
        }
    }

    /**
     * Fills a grid row for one formula, inflating a new view when rowView is null and reusing the
     * given view when redrawing. The view's tag holds the server id as a Long, which RemoveView
     * and ReDrawOrCreate compare against. Returns the view, or as much as was built if a step
     * throws.
     */
    private View GenerateFormulaRow(LayoutInflater inflator, final FormulaRow row, View rowView)
    {
        try
        {

            if (rowView == null) {
                rowView = inflator.inflate(R.layout.item_row_descriptive_button, _gridLayout, false);
            }
            final DescriptiveButtonWithOptions btnItem = (DescriptiveButtonWithOptions) rowView.findViewById(R.id.btnItem);

            rowView.setTag(row.GetIdFromServer());

            btnItem.SetImageVisibility(View.GONE);
            btnItem.SetName(row.GetName());

            String description = "";

            // The description starts with the active state: 1 reads as active and any other value
            // as inactive. A muted date together with muted seconds of -1 adds the permanent note.
            // Otherwise a muted-until time, if present, is appended in the pattern shown, giving
            // text such as "Active.    Muted Until: " followed by that time.
            description += (row.GetActive() == 1) ? "Active" : "Inactice";

            if (row.GetDateMuted() != null && row.GetMutedSeconds() == -1){
                description += ".    Muted Permannently";
            }
            else {
                String dateTimePattern = "dd/MM/yyyy HH:mm:ss";
                DateTime mutedTo = row.GetMutedUntil();

                if (mutedTo != null){
                    // Add date muted until
                    description += ".    Muted Until: " + mutedTo.toString(DateTimeFormat.forPattern(dateTimePattern));
                }
            }

            btnItem.SetDescription(description);

            btnItem.setOnOptionsItemClickedListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Create ddl options menu
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(_instance, v);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.menu_formula_row);

                    // Menu titles follow the row's state when the menu opens, so a muted row
                    // offers UnMute and an active one offers Deactivate.
                    Menu m = popup.getMenu();
                    if (m != null) {
                        MenuItem mi = m.findItem(R.id.action_mute);
                        mi.setTitle(row.IsMuted() ? "UnMute" : "Mute");
                        mi.setEnabled(true);

                        mi = m.findItem(R.id.action_deactivate);
                        mi.setTitle(row.GetActive() == 1 ? "Deactivate" : "Activate");
                        mi.setEnabled(true);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // The row captured here is the same object that the chosen action then
                            // changes in place.
                            switch (item.getItemId())
                            {
                                case R.id.action_mute:
                                    SetFormulaMuteDate(row);
                                    break;
                                case R.id.action_deactivate:
                                    SetFormulaActive(row);
                                    break;
                                case R.id.action_edit:
                                    EditFormula(row);
                                    break;
                                case R.id.action_delete:
                                    AskDelete(row);
                                    break;
                            }
                            return false;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });
        }
        catch (Exception e)
        {
            Log.e("NBR_ITEMS", e.getMessage());
        }
        return rowView;
    }

    /**
     * Toggles mute: both IsMuted calls run before SetDateMuted, so both read the old state. A
     * muted row gets a null date and an unmuted one gets the current time, and the row is changed
     * before the server call.
     */
    private void SetFormulaMuteDate(FormulaRow row){
        String action = row.IsMuted() ? "Unmuting" : "Muting";
        DateTime mutedTime = row.IsMuted() ? null : DateTime.now();
        row.SetDateMuted(mutedTime);
        _loading = new Loading();
        _loading.ShowLoading(_instance, action + " formula..");
        SetFormulaSettingsAsync setFormulaSettingsAsync = new SetFormulaSettingsAsync(_instance);
        setFormulaSettingsAsync.execute(row);
    }

    /**
     * Flips the active flag, turning 1 into 0 and any other value into 1, then sends the row the
     * same way as a mute change.
     */
    private void SetFormulaActive(FormulaRow row){
        String action = row.GetActive() == 1 ? "Deactivating" : "Activating";
        row.SetActive(row.GetActive() == 1 ? 0 : 1);
        _loading = new Loading();
        _loading.ShowLoading(_instance, action + " formula..");
        SetFormulaSettingsAsync setFormulaSettingsAsync = new SetFormulaSettingsAsync(_instance);
        setFormulaSettingsAsync.execute(row);
    }

    private void EditFormula(FormulaRow row){
        Intent intent = new Intent(_instance, FormulaSettingsActivity.class);
        intent.putExtra("formula", row);
        startActivityForResult(intent, START_FORMULA_SETTINGS_ACTIVITY);
    }

    private void AskDelete(final FormulaRow row)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Delete formula");
        builder.setMessage("Do you want to delete formula?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Deleting sets a deletion date and sends the row through the save task rather
                // than removing it here; the row leaves the grid when a deleted event arrives.
                row.SetDateDeleted(DateTime.now());
                _loading = new Loading();
                _loading.ShowLoading(_instance, "Deleting formula..");
                SaveFormulaAsync saveFormulaAsync = new SaveFormulaAsync(_instance);
                saveFormulaAsync.execute(row);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }


    /**
     * Clears the grid before adding rows so a repeated load does not duplicate them; a failure
     * leaves the rows added so far.
     */
    private void LoadUserFormulas()
    {
        try
        {
            // Load formulas from local database
            List<FormulaRow> userFormulas = FormulaRow.GetAll(_instance);
            // Clear gridview of rows
            _gridLayout.removeAllViews();

            LayoutInflater inflator = LayoutInflater.from(this);
            View rowView;

            for (FormulaRow row : userFormulas)
            {
                rowView = GenerateFormulaRow(inflator, row, null);
                if (rowView != null) {
                    _gridLayout.addView(rowView);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    private void CancelLoading(){
        try {
            if (_loading != null){
                _loading.CancelLoading();
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Removes each child whose tag equals the id; a child without a Long tag throws, which
     * silently ends the scan.
     */
    public void RemoveView(long id){
        try {
            // Cycle through child views
            for(int i = 0; i < _gridLayout.getChildCount(); i++){
                View view = _gridLayout.getChildAt(i);
                long tag = (Long) view.getTag();
                if (tag == id){
                    _gridLayout.removeView(view);
                }
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Looks the formula up by server id and does nothing if none is found. A child with a matching
     * tag is refilled in place; if none matches, a new row is appended, so id 42 with no row yet
     * ends up as the last child.
     */
    public void ReDrawOrCreate(long id){
        try {
            FormulaRow row = FormulaRow.GetByIdFromServer(_instance, id);
            if (row != null) {
                LayoutInflater inflator = LayoutInflater.from(_instance);
                boolean created = false;
                // Cycle through child views
                for (int i = 0; i < _gridLayout.getChildCount(); i++) {
                    View view = _gridLayout.getChildAt(i);
                    long tag = (Long) view.getTag();
                    if (tag == id) {
                        GenerateFormulaRow(inflator, row, view);
                        created = true;
                    }
                }
                if (!created) {
                    View v = GenerateFormulaRow(inflator, row, null);
                    _gridLayout.addView(v);
                }
            }
        }
        catch (Exception e){

        }

    }
}
