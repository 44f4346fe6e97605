/*
 * Lists the user's projects as a grid of tiles and lets the user choose the active project, edit a
 * project or delete one. The active project is the one whose server id equals the id stored in
 * shared preferences, and its tile shows a selected star. The grid is rebuilt from
 * ProjectRow.GetAll on create and whenever ProjectSettingsActivity returns. Single tiles are
 * refreshed or removed by id when a "project-saved-events" local broadcast arrives, which is only
 * heard between onResume and onPause. Each tile stores its server id under tag R.id.viewId, and
 * every lookup relies on that tag. Back and up navigation only close the screen when
 * AttentionMessage finds an active project among the tiles or finds no tiles at all.
 */
package com.lanvinix.smart.house;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButtonWithOptions;

import essentials.DB.DBRows.ProjectRow;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.SaveProjectAsync;
import essentials.SettingsHelper.SettingDragListener;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class ProjectsActivity extends AppCompatActivity{
    /**
     * Request code used for both the new and the edit launch of ProjectSettingsActivity;
     * onActivityResult reloads the whole grid for it.
     */
    private static final int START_PROJECT_SETTINGS_ACTIVITY = 1000;

    /**
     * Kept so the anonymous listeners below can pass the activity as a Context.
     */
    private ProjectsActivity _instance;

    private android.support.v7.widget.GridLayout _gridLayout;
    private ScrollView mScrollView;
    private FloatingActionButton _floatButtonNew;
    private ValueAnimator mAnimator;
    /**
     * Shared with SettingDragListener as a mutable flag it can read and set during a drag.
     */
    private AtomicBoolean mIsScrolling = new AtomicBoolean(false);
    private TextView _labelProjectsNotification;
    private Loading _loading;
    /**
     * Rows from the most recent full load, replaced on each LoadUserProjects call.
     */
    private List<ProjectRow> _projects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);

        _instance = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.projects);

        _gridLayout = findViewById(R.id.grid_layout);
        mScrollView = findViewById(R.id.scroll_view);
        _floatButtonNew = findViewById(R.id.floatButtonNew);


        _labelProjectsNotification = findViewById(R.id.labelProjectsNotification);

        mScrollView.setSmoothScrollingEnabled(true);

        _gridLayout.setOnDragListener(new SettingDragListener(mScrollView, _gridLayout, mAnimator, mIsScrolling));

        _floatButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_instance, ProjectSettingsActivity.class);
                // Id 0 goes where EditProject passes an existing project's server id.
                intent.putExtra("id", 0l);
                startActivityForResult(intent, START_PROJECT_SETTINGS_ACTIVITY);
            }
        });

        LoadUserProjects();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When no active project is shown, AttentionMessage opens its dialog and false is
        // returned, so the item counts as unhandled and the screen stays open.
        if(AttentionMessage()){
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Receivers are registered only while resumed, so saves broadcast while paused are
            // missed here; the full reload in onActivityResult covers returns from the settings
            // screen.
            LocalBroadcastManager.getInstance(this).registerReceiver(_projectSavedReceiver, new IntentFilter("project-saved-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_projectSavedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        if (AttentionMessage()) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so a cancelled settings screen also triggers a reload.
        if(requestCode == START_PROJECT_SETTINGS_ACTIVITY) {
            try {
                LoadUserProjects();
            }catch (Exception e){
                Log.e("onActivityResult", e.getMessage());
            }
        }
    }

    /**
     * Clears the grid and adds one tile per stored project; an empty list shows the notification
     * label and hides the scroll view. Exceptions are swallowed, so a failure can leave the grid
     * partly filled.
     */
    private void LoadUserProjects(){

        try {
            _projects = ProjectRow.GetAll(_instance);

            _gridLayout.removeAllViews();

            if (_projects.size() == 0) {
                _labelProjectsNotification.setVisibility(View.VISIBLE);
                mScrollView.setVisibility(View.GONE);
            } else {
                _labelProjectsNotification.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);
                View item = null;
                LayoutInflater inflater = LayoutInflater.from(_instance);

                for (final ProjectRow row : _projects) {
                    // Passing null makes GenerateProjectRow inflate a new tile; it returns null
                    // only if inflation itself throws.
                    item = GenerateProjectRow(inflater, row, null);
                    if (item != null) {
                        _gridLayout.addView(item);
                    }
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Fetches the row for a server id and refills the tile whose tag matches it, or appends a new
     * tile and leaves the empty state if none matches. A null row changes nothing. Also used to
     * repaint the previously active tile after the selection moves.
     */
    public void ReDrawOrCreate(long id) {

        try {
            ProjectRow projectRow = ProjectRow.GetByIdFromServer(_instance, id);
            if (projectRow != null) {
                boolean found = false;
                View layout = null;
                LayoutInflater inflater = LayoutInflater.from(_instance);
                for (int i = 0; i < _gridLayout.getChildCount(); i++) {

                    layout = _gridLayout.getChildAt(i);
                    // The tag is unboxed to long before comparing, so it must be present on every
                    // child.
                    if ((Long)layout.getTag(R.id.viewId) == id) {
                        GenerateProjectRow(inflater, projectRow, layout);
                        found = true;
                    }
                }

                if (!found) {
                    _labelProjectsNotification.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    layout = GenerateProjectRow(inflater, projectRow, null);
                    _gridLayout.addView(layout);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Fills a newly inflated or reused tile from a row and returns it. The drawable id stored
     * under R.id.image records whether the tile is active, and the click listener reads it instead
     * of the preferences.
     */
    private View GenerateProjectRow(LayoutInflater inflater,  final ProjectRow row, View item){

        try {
            if (item == null) {
                item = inflater.inflate(R.layout.item_row_descriptive_button, _gridLayout, false);
            }

            // Read on every call, so a tile redrawn after the selection changes picks up the new
            // active id.
            final long activeProjectId = SharedPreferenceProperties.GetActiveProjectId(_instance);
            item.setTag(R.id.viewId, row.GetIdFromServer());

            final DescriptiveButtonWithOptions btnProject = (DescriptiveButtonWithOptions) item.findViewById(R.id.btnItem);

            if(row.GetIdFromServer() == activeProjectId){
                btnProject.setTag(R.id.image, R.drawable.star_selected);
                btnProject.SetImage(ContextCompat.getDrawable(_instance, R.drawable.star_selected));

            }else{
                btnProject.setTag(R.id.image, R.drawable.star);
                btnProject.SetImage(ContextCompat.getDrawable(_instance, R.drawable.star));
            }

            btnProject.SetName(row.GetProjectName());

            // A null or empty note hides the description line.
            if(row.GetNote() == null || row.GetNote().equals("")){
                btnProject.SetDescriptionVisibility(View.GONE);
            }else{
                btnProject.SetDescription(row.GetNote());
            }

            btnProject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a non-active tile reacts. The new id is saved before the old tile is
                    // redrawn, so the redraw sees the new id and paints a plain star. Example:
                    // active is 5, tile 8 is tapped; preferences become 8, tile 5 is redrawn with
                    // star, tile 8 gets star_selected.
                    if ((int) btnProject.getTag(R.id.image) == R.drawable.star) {
                        long previousActiveId =  SharedPreferenceProperties.GetActiveProjectId(_instance);
                        SharedPreferenceProperties.SaveActiveProjectId(_instance, row.GetIdFromServer());
                        ReDrawOrCreate(previousActiveId);
                        btnProject.SetImage(ContextCompat.getDrawable(_instance, R.drawable.star_selected));
                        btnProject.setTag(R.id.image, R.drawable.star_selected);
                        // Flags that the active project changed for code that reads this
                        // preference.
                        SharedPreferenceProperties.SaveProjectChanged(_instance, true);
                    }
                }
            });

            btnProject.setOnOptionsItemClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(_instance, v);
                    popup.inflate(R.menu.menu_edit_delete);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.action_delete:
                                    AskDelete(row);
                                    break;

                                case R.id.action_edit:
                                    EditProject(row);
                                    break;

                                default:
                                    break;
                            }
                            // Returning false for every item still lets the chosen action run.
                            return false;
                        }
                    });
                    popup.show();
                }
            });


        }catch (Exception e){
            Log.e("NBR_ITEMS", e.getMessage());
        }
        return item;
    }

    private void EditProject(ProjectRow projectRow){
        Intent intent = new Intent(_instance, ProjectSettingsActivity.class);
        intent.putExtra("id", projectRow.GetIdFromServer());
        startActivityForResult(intent, START_PROJECT_SETTINGS_ACTIVITY);
    }

    /**
     * Asks for confirmation; on Delete it stamps the deletion time, shows a loading dialog and
     * saves the row with SaveProjectAsync. The tile stays until a save broadcast with "deleted"
     * set calls RemoveView.
     */
    private void AskDelete(ProjectRow projectRow){

        AlertDialog.Builder ad = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);

        ad.setTitle("Delete project");
        ad.setMessage("If you delete project, everything will be deleted related to it. do you want to delete?");
        ad.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                projectRow.SetDateDeleted(DateTime.now());
                // The loading dialog stays until a "cancel-loading-events" broadcast reaches
                // CancelLoading.
                _loading =  new Loading();
                _loading.ShowLoading(_instance, "Deleting project..");
                (new SaveProjectAsync(_instance)).execute(projectRow);
            }
        });

        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = ad.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Returns true when the grid is empty or some tile's tag equals the active id; otherwise shows
     * the attention dialog and returns false. On an exception the value found so far is returned.
     */
    public boolean AttentionMessage() {
        boolean active = false;

        try {
            int count = _gridLayout.getChildCount();

            // With no projects listed there is nothing to select
            if (count == 0) {
                active = true;
            } else {
                long activeProjectId = SharedPreferenceProperties.GetActiveProjectId(_instance);
                for (int i = 0; i < count; i++) {
                    View item = _gridLayout.getChildAt(i);

                    if ((Long) item.getTag(R.id.viewId) == activeProjectId) {
                        active = true;
                        break;
                    }
                }
            }

            if (!active) {
                AlertDialog.Builder ad = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);

                ad.setTitle("Attention");
                ad.setMessage("There is no active project selected. Please select one.");
                ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = ad.create();
                alert.setCancelable(true);
                alert.show();
            }
        }catch(Exception e){
            Log.e("111111111", e.getMessage());
        }

        return active;
    }

    /**
     * Removes tiles whose stored server id equals id.
     */
    public void RemoveView(long id) {
        try {

            View view = null;
            for (int i = 0; i < _gridLayout.getChildCount(); i++) {
                view = _gridLayout.getChildAt(i);
                if ((Long) view.getTag(R.id.viewId) == id) {
                    _gridLayout.removeView(view);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Reads the saved project's id, default 0, and whether it was deleted; a deleted project loses
     * its tile, anything else is redrawn or added. Either way the project-changed flag is set.
     */
    private BroadcastReceiver _projectSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", 0l);
            boolean deleted = intent.getBooleanExtra("deleted", false);
            if (deleted) {
                RemoveView(id);
            } else {
                ReDrawOrCreate(id);
            }

            SharedPreferenceProperties.SaveProjectChanged(context, true);
        }
    };

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CancelLoading();
        }
    };

    /**
     * Dismisses the dialog from the latest delete, if any; errors are ignored.
     */
    private void CancelLoading() {
        try {
            if (_loading != null) {
                _loading.CancelLoading();
            }
        } catch (Exception e) {

        }
    }
}
