/*
 * Shows the tabs of one project as a grid of buttons and lets the user add, rename or delete them;
 * the project comes in as the "projectId" long extra. FillGridByTabs builds the grid once from
 * TabRow.GetAllByProject, and each grid child is tagged with its tab's server id. Adding and
 * editing go through ShowAddEditPopup, deleting through AskDelete; both hand the row to
 * SaveTabAsync while a Loading overlay is shown. The activity then expects the outcome as local
 * broadcasts, listened for only between onResume and onPause: "tab-saved-events" removes, redraws
 * or appends the one tagged child, and "cancel-loading-events" closes the overlay.
 */
package com.lanvinix.smart.house;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButtonWithOptions;

import essentials.DB.DBRows.TabRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.SaveTabAsync;
import essentials.SettingsHelper.SettingDragListener;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class TabsActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners and dialogs below can pass it as their
     * Context.
     */
    private TabsActivity _instance;
    /**
     * Server id of the project whose tabs are shown; 0 when the extra is missing, which
     * FillGridByTabs treats as the error state.
     */
    private long _projectIdFromServer;
    private GridLayout _gridLayout;
    private ScrollView mScrollView;
    private TextView _labelProjectTabsNotification;
    private FloatingActionButton _floatButtonNew;
    private List<TabRow> _tabs;
    /**
     * Replaced by a new Loading on each save or delete, so CancelLoading closes only the most
     * recent overlay.
     */
    private Loading _loading;

    private ValueAnimator mAnimator;
    /**
     * This same AtomicBoolean instance is handed to SettingDragListener, so the activity and the
     * listener share one scrolling flag.
     */
    private AtomicBoolean mIsScrolling = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        _instance = this;
        // A missing extra yields 0, and FillGridByTabs then shows "Project id problem" and hides
        // the grid and the add button.
        _projectIdFromServer = getIntent().getLongExtra("projectId", 0L);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.tabs);

        _gridLayout = (GridLayout)findViewById(R.id.grid_layout);
        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
        _floatButtonNew = (FloatingActionButton)findViewById(R.id.floatButtonNew);
        _labelProjectTabsNotification = (TextView)findViewById(R.id.labelProjectTabsNotification);
        mScrollView.setSmoothScrollingEnabled(true);

        _gridLayout.setOnDragListener(new SettingDragListener(mScrollView,_gridLayout, mAnimator,mIsScrolling));

        _floatButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Add new tab
                try {
                    // Only the project id is set here; ShowAddEditPopup titles the dialog "New
                    // tab" when GetIdFromServer returns 0.
                    TabRow tabRow = new TabRow();
                    tabRow.SetProjectId(_projectIdFromServer);
                    ShowAddEditPopup(tabRow);
                }
                catch(Exception ex){}
            }
        });

        // The grid is built from the database only here; later changes arrive one tab at a time
        // through _tabSavedReceiver.
        FillGridByTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Listen for saved tabs and loading cancellation
        try {
            // Registered on resume and removed on pause, so broadcasts sent while the activity is
            // paused are not received here.
            LocalBroadcastManager.getInstance(this).registerReceiver(_tabSavedReceiver, new IntentFilter("tab-saved-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_tabSavedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        } catch (Exception ex){}
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // RESULT_OK is returned whether or not anything changed; changes are recorded separately
        // through SharedPreferenceProperties.SaveProjectChanged.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }

    //Generate grid row
    private View GenerateTabRow(LayoutInflater inflater, final TabRow row, View addTo){
        // With addTo null a fresh row view is inflated without being attached, and the caller adds
        // it; otherwise the existing view is refilled in place, and its options listener is
        // replaced by a new one bound to the new row.
        try {
            if (addTo == null) {//Add view
                addTo = inflater.inflate(R.layout.item_row_descriptive_button, _gridLayout, false);
            }
            DescriptiveButtonWithOptions btnOptions = (DescriptiveButtonWithOptions)addTo.findViewById(R.id.btnItem);
            // ReDrawOrCreate and RemoveView find a tab's view by casting this tag back to Long and
            // comparing it with a server id.
            addTo.setTag(row.GetIdFromServer());

            btnOptions.SetImageVisibility(View.GONE);
            btnOptions.SetDescriptionVisibility(View.GONE);
            btnOptions.SetName(row.GetTabName());
            btnOptions.setOnOptionsItemClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(_instance, v);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.menu_edit_delete);
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_edit:
                                    //edit tab
                                    ShowAddEditPopup(row);
                                    break;
                                case R.id.action_delete:
                                    //delete tab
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
         catch (Exception ex) {
            // If inflation fails, addTo may still be null when returned; FillGridByTabs checks for
            // that before adding.
            Log.e("NBR_ITEMS", ex.getMessage());
        }
        return addTo;
    }


    /**
     * Counts the widgets on the tab and shows one of two dialogs: a delete confirmation when the
     * count is zero, or a notice with only an "Ok" button otherwise.
     */
    private void AskDelete(final TabRow row){
        // Gauges, switches and LEDs on this tab; a tab can only be deleted when all counts are zero.
        long widgetsCount = GaugeRow.CountByTab(_instance, row.GetIdFromServer()) + SwitchRow.CountByTab(_instance, row.GetIdFromServer()) + LedRow.CountByTab(_instance, row.GetIdFromServer());

        String title = "Delete tab";
        String message = "Do you want to delete tab?";
        String cancelButtonName = "Cancel";

        if (widgetsCount > 0){
            title = "Attention";
            message = "Tab contains widgets. Please move them to other tab. After thast you will be able to delete.";
            cancelButtonName = "Ok";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        // The Delete button exists only when the tab is empty, so a tab with widgets cannot be
        // deleted from this dialog.
        if (widgetsCount == 0) {
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Delete item
                    row.SetDateDeleted(DateTime.now());
                    _loading = new Loading();
                    _loading.ShowLoading(_instance, "Deleting tab..");
                    new SaveTabAsync(_instance).execute(row);
                }
            });
        }
        builder.setNegativeButton(cancelButtonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Reloads the tab from the local database by server id and does nothing if it is not found.
     * Every child whose tag matches is refilled; if none matches, the tab is new, so the
     * empty-project notice is hidden and a view is appended. For example, the first tab added to
     * an empty project finds no children and switches the screen from the notice to the grid.
     */
    private void ReDrawOrCreate(long tabId){
        try {
            TabRow row = TabRow.GetByIdFromServer(_instance, tabId);
            if (row != null) {
                LayoutInflater inflater = LayoutInflater.from(_instance);
                boolean changed = false;
                for (int i = 0; i < _gridLayout.getChildCount(); i++) {
                    View child = _gridLayout.getChildAt(i);
                    // A child without a Long tag makes this cast throw, and the catch below then
                    // ends the whole update without logging.
                    long tag = (Long) child.getTag();
                    if (tag == tabId) {
                        //just redraw changed row
                        GenerateTabRow(inflater, row, child);
                        changed = true;
                    }
                }
                if (!changed) {
                    //Draw new row
                    _labelProjectTabsNotification.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    _floatButtonNew.setVisibility(View.VISIBLE);

                    View structure = GenerateTabRow(inflater, row, null);
                    _gridLayout.addView(structure);
                }
            }
        } catch (Exception ex){}
    }
    /**
     * Only grid children are removed here; the empty-project notice is not brought back when the
     * last tab goes.
     */
    private void RemoveView(long tabId){
        try {
            LayoutInflater inflater = LayoutInflater.from(_instance);

            for (int i = 0; i < _gridLayout.getChildCount(); i++) {
                View child = _gridLayout.getChildAt(i);
                long tag = (Long) child.getTag();
                if (tag == tabId) {
                    //Remove
                    _gridLayout.removeView(child);
                }
            }
        } catch (Exception ex){}
    }

    //show add edit popup
    public void ShowAddEditPopup(final TabRow row){
        // Serves both new and existing tabs; the entered name is written into the given row before
        // it is saved.
        try {
            View promptsView = _instance.getLayoutInflater().inflate(R.layout.activity_name_settings, null);
            final TextInputEditText _tabName = (TextInputEditText) promptsView.findViewById(R.id.name);
            if (row != null)
                _tabName.setText(row.GetTabName());

            AlertDialog.Builder builder = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
            builder.setView(promptsView);
            builder.setTitle(row.GetIdFromServer() == 0 ? "New tab" : "Edit tab");
            // The positive button gets no listener here and is wired after show(), so tapping Save
            // does not dismiss the dialog automatically and an empty name keeps it open with an
            // error.
            builder.setPositiveButton("Save", null);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.show();
            // getButton returns the button only once the dialog has been shown, so this must
            // follow dialog.show().
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimming turns a name of only spaces into "", which the check below rejects.
                    String tabNameFromUser = _tabName.getText().toString().trim();
                    boolean isValid = true;
                    //validations
                    if (tabNameFromUser.trim().equals("")) {
                        isValid = false;
                        _tabName.setError("Please enter name");
                        _tabName.requestFocus();
                    }

                    //finishing
                    if (isValid) {
                        // The keyboard is hidden before the dialog closes, so it does not stay on
                        // screen over the grid.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_tabName.getWindowToken(), 0);
                        //saving value
                        row.SetTabName(tabNameFromUser);
                        _loading = new Loading();
                        _loading.ShowLoading(_instance, "Saving tab..");
                        new SaveTabAsync(_instance).execute(row);
                        // The dialog closes only after a valid name has been handed to
                        // SaveTabAsync.
                        dialog.cancel();
                    }
                }
            });
        }
        catch (Exception ex){}
    }

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CancelLoading();
        }
    };
    private void CancelLoading(){
        try{
            // _loading stays null until the first save or delete, so a cancel broadcast before
            // then does nothing.
            if (_loading != null){
                _loading.CancelLoading();
            }
        } catch (Exception ex){}
    }

    //FILL GRID
    private void FillGridByTabs(){
        // Three states: project id 0 hides the grid and the add button; a project with no tabs
        // shows the notice but keeps the add button so a first tab can be created; otherwise the
        // grid is rebuilt from the database.
        try {
            if (_projectIdFromServer == 0) {
                //error state
                _labelProjectTabsNotification.setText("Project id problem");
                _labelProjectTabsNotification.setVisibility(View.VISIBLE);
                mScrollView.setVisibility(View.GONE);
                _floatButtonNew.setVisibility(View.GONE);
            } else {
                _tabs = TabRow.GetAllByProject(this, _projectIdFromServer);
                if (_tabs.size() == 0) {
                    _labelProjectTabsNotification.setText("Selected project has no tabs");
                    _labelProjectTabsNotification.setVisibility(View.VISIBLE);
                    mScrollView.setVisibility(View.GONE);
                    _floatButtonNew.setVisibility(View.VISIBLE);
                } else {

                    if (mScrollView.getVisibility() == View.GONE)
                        mScrollView.setVisibility(View.VISIBLE);

                    if (_labelProjectTabsNotification.getVisibility() == View.VISIBLE)
                        _labelProjectTabsNotification.setVisibility(View.GONE);

                    if (_floatButtonNew.getVisibility() == View.GONE)
                        _floatButtonNew.setVisibility(View.VISIBLE);

                    // Clearing first keeps a repeated call from leaving duplicate tab views in the
                    // grid.
                    _gridLayout.removeAllViews();
                    LayoutInflater inflater = LayoutInflater.from(this);
                    for (TabRow row : _tabs) {
                        View structure = GenerateTabRow(inflater, row, null);
                        if (structure != null)
                            _gridLayout.addView(structure);
                    }
                }
            }
        } catch (Exception ex){}
    }

    private BroadcastReceiver _tabSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "id" defaults to 0 and "deleted" to false, so a broadcast without extras leads to a
            // ReDrawOrCreate lookup of id 0.
            long tabIdFromServer = intent.getLongExtra("id", 0L);
            boolean ifDeleted = intent.getBooleanExtra("deleted", false);
            if (ifDeleted)
                RemoveView(tabIdFromServer);
            else
                ReDrawOrCreate(tabIdFromServer);
            // The project is marked changed after every saved or deleted tab, whichever branch
            // ran.
            SharedPreferenceProperties.SaveProjectChanged(context, true);
        }
    };
}
