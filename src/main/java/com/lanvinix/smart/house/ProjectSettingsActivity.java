/*
 * Provides a screen for editing one project's name, note, background color and empty-cell color,
 * with links to that project's tab and controller screens. ProjectEditMode loads the row named by
 * the launching intent's "id" extra and fills the form; typing, color picks or restoring defaults
 * set _isDataChanged, and leaving with that flag set asks whether to save. Save writes the form
 * into the row, shows a Loading indicator and runs SaveProjectAsync. The server id is stored only
 * when a "project-saved-events" local broadcast arrives, and "cancel-loading-events" dismisses the
 * indicator. FinishActivity hands the row's current server id back as the result.
 */
package com.lanvinix.smart.house;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;
import com.lanvinix.smart.house.customusercontrols.DescriptiveColorPickerButton;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.HelperClasses.CustomToast;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.SaveProjectAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

public class ProjectSettingsActivity extends AppCompatActivity implements ColorPickerDialogListener
{

    /**
     * Values 0 and 1 are color picker dialog ids that onColorSelected switches on; 2 and 3 are
     * request codes that onActivityResult matches.
     */
    private static final int BACKGROUND_COLOR = 0;
	private static final int EMPTY_CELL_COLOR = 1;
    private static final int PROJECT_TABS_PAGE = 2;
    private static final int PROJECT_CONTROLLERS_PAGE = 3;

    /**
     * Holds this activity so the anonymous listeners and receivers can pass it as a Context.
     */
    private ProjectSettingsActivity _instance;

    private TextInputEditText _name;
    private TextInputEditText _note;
    private DescriptiveColorPickerButton _btnEmptyCellColor;
    private DescriptiveColorPickerButton _btnBackgroundColor;
    private DescriptiveButton _btnProjectTabs;
    private DescriptiveButton _btnProjectControllers;

    private ProjectRow _editingProject;

    /**
     * Set by any edit and cleared only by a Save whose name passes validation; it decides whether
     * back or up navigation asks to save first.
     */
    private boolean _isDataChanged;

    /**
     * Replaced on every Save; the cancel broadcast dismisses whichever indicator was created last.
     */
    private Loading _loading;

    /**
     * Delivers the saved project's server id; a missing extra yields 0, the value the tabs button
     * treats as "not saved yet". It also records in shared preferences that a project changed.
     */
    private BroadcastReceiver _projectSavedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long projectId = intent.getLongExtra("id", 0L);
            SetSavedProjectId(projectId);

			SharedPreferenceProperties.SaveProjectChanged(context, true);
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

	/**
	 * ColorPickerDialogListener requires this callback; closing the picker without a choice
	 * changes nothing.
	 */
	public void onDialogDismissed(int dialogId) {}


    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_project_settings);

		_instance = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.project_settings);

        _name                  = (TextInputEditText) findViewById(R.id.name);
        _note                  = (TextInputEditText) findViewById(R.id.note);
        _btnEmptyCellColor     = (DescriptiveColorPickerButton) findViewById(R.id.btnEmptyCellColor);
        _btnBackgroundColor    = (DescriptiveColorPickerButton) findViewById(R.id.btnBackgroundColor);
        _btnProjectTabs        = (DescriptiveButton) findViewById(R.id.btnProjectTabs);
        _btnProjectControllers = (DescriptiveButton) findViewById(R.id.btnProjectControllers);

        _btnProjectTabs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tabs need a saved project, so an id of 0 stops here with a warning; the
                // controllers button below has no such check and passes the id as it is.
                if(_editingProject.GetIdFromServer() == 0L)
                {
                    CustomToast.MakeWarningToast(_instance, "Save project first").show();
                    return;
                }
                Intent i = new Intent(_instance, TabsActivity.class);
                i.putExtra("projectId", _editingProject.GetIdFromServer());
                startActivityForResult(i, PROJECT_TABS_PAGE);
            }
        });
        _btnProjectControllers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(_instance, ControllersActivity.class);
                i.putExtra("projectId", _editingProject.GetIdFromServer());
                startActivityForResult(i, PROJECT_CONTROLLERS_PAGE);
            }
        });

		// Runs last because it fills and wires the views looked up above.
		ProjectEditMode();
    }

    @Override
	protected void onResume()
    {
        super.onResume();

		try
        {
            // Receivers are registered only while the activity is resumed, so broadcasts sent
            // while it is paused are not received; any failure in registering is silently ignored.
            LocalBroadcastManager.getInstance(_instance)
                    .registerReceiver(_projectSavedReceiver, new IntentFilter("project-saved-events"));
            LocalBroadcastManager.getInstance(_instance)
                    .registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        }
        catch (Exception ex)
        {

        }
    }

    @Override
	protected void onPause()
    {
        try
        {
            LocalBroadcastManager.getInstance(_instance).unregisterReceiver(_projectSavedReceiver);
            LocalBroadcastManager.getInstance(_instance).unregisterReceiver(_cancelLoadingReceiver);
        }
        catch (Exception ex)
        {

        }

        super.onPause();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
        {
			case R.id.action_save:
				Save();
				return true;

			case R.id.action_defaults:
				// Restores both colors from the app's defaults, updates both buttons and the row,
				// and marks the data changed; Color.parseColor throws if a default is not a valid
				// color string.
				String defaultProjectBackgroundColor =
						Global.GetDefaultProjectBackgroundColor(_instance);

				String defaultEmptyCellColor =
						Global.GetDefaultEmptyCellColor(_instance);

				_btnEmptyCellColor.SetColor(Color.parseColor(defaultEmptyCellColor));
				_btnEmptyCellColor.SetDescription(RGB(Color.parseColor(defaultEmptyCellColor)));

				_btnBackgroundColor.SetColor(Color.parseColor(defaultProjectBackgroundColor));
				_btnBackgroundColor.SetDescription(RGB(Color.parseColor(defaultProjectBackgroundColor)));
				_editingProject.SetEmptyCellColor(defaultEmptyCellColor);
				_editingProject.SetBackgroundColor(defaultProjectBackgroundColor);

				_isDataChanged = true;
				return true;

            // Any other item, including home/up, either asks to save or finishes, then still falls
            // through to the superclass handler.
            default:
				if(_isDataChanged)
                {
					AskSave();
				}
				else
                {
					FinishActivity();
				}
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_save_and_settings, menu);
		return true;
	}

	@Override
	public void onColorSelected(final int dialogId, @ColorInt int color)
    {
		try
        {
			_isDataChanged = true;
			final String hexColor = "#" + Integer.toHexString(color);

			switch (dialogId)
            {
                case BACKGROUND_COLOR:

                    _btnBackgroundColor.SetColor(color);
                    _btnBackgroundColor.SetDescription(RGB(color));
                    // The row receives the button's own hex form of the color rather than a string
                    // built from the int.
                    _editingProject.SetBackgroundColor(_btnBackgroundColor.GetHexColor());

                    break;

                case EMPTY_CELL_COLOR:

                    _btnEmptyCellColor.SetColor(color);
                    _btnEmptyCellColor.SetDescription(RGB(color));
                    _editingProject.SetEmptyCellColor(_btnEmptyCellColor.GetHexColor());

                    break;

            }
        }
		catch (Exception ex)
        {
			Log.e("onColorSelectedError", ex.getMessage());
		}
	}

	@Override
	public void onBackPressed()
    {
		// With unsaved changes the dialog decides whether to finish, so the default back behaviour
		// is skipped.
		if(_isDataChanged)
        {
			AskSave();
		}
		else
        {
			FinishActivity();
			super.onBackPressed();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        long count;
        // Counts are refreshed only on RESULT_OK; for example 3 tabs reads "Project has 3 tab(s)",
        // and 0 reads "Project has no tab(s)".
        if(requestCode == PROJECT_TABS_PAGE)
        {
            if(resultCode == AppCompatActivity.RESULT_OK)
            {
                count = (_editingProject != null) ?
                        TabRow.CountProjectsTabsByProject(_instance, _editingProject.GetIdFromServer()) :
                        0L;
                _btnProjectTabs.SetDescription(
                        "Project has " + ((count == 0L) ? "no" : count) + " tab(s)");
            }
        }

        if(requestCode == PROJECT_CONTROLLERS_PAGE)
        {
            if(resultCode == AppCompatActivity.RESULT_OK)
            {
                count = (_editingProject != null) ?
                        ControllerRow.CountProjectsControllersByProject(_instance, _editingProject.GetIdFromServer()) :
                        0L;
                _btnProjectControllers.SetDescription(
                        "Project has " + ((count == 0L) ? "no" : count) + " controller(s)");
            }
        }
    }

    private void ProjectEditMode()
    {
        // A missing extra gives -1, which is looked up like any other id; only 0 creates a new,
        // unsaved row.
        long id = getIntent().getLongExtra("id", -1L);
        _editingProject = (id == 0) ?
                new ProjectRow(_instance) :
                ProjectRow.GetByIdFromServer(_instance, id);

        long count;
        // If the lookup returns null, the form stays empty and none of the listeners below are
        // attached.
        if(_editingProject != null)
        {
            // Text is set before the watcher is added, so loading the stored name does not count
            // as a change.
            _name.setText(_editingProject.GetProjectName());
            _name.addTextChangedListener(new TextWatcher()
            {
                public void	afterTextChanged (Editable s) {}
                public void	beforeTextChanged (CharSequence s, int start, int count, int after) {}
                public void	onTextChanged (CharSequence s, int start, int before, int count)
                {
                    _isDataChanged = true;
                }
            });

            // The pickers open on the app's active-project colors read once here, not on the row's
            // colors or on a color picked later.
            String backgroundColor = Global.GetActiveProjectBackgroundColor(_instance);
            String emptyCellColor  = Global.GetEmptyCellColor(_instance);

            _btnBackgroundColor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                    builder
                            .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                            .setAllowPresets(true)
                            .setDialogId(BACKGROUND_COLOR)
                            .setColor(Color.parseColor(backgroundColor))
                            .setShowAlphaSlider(true)
                            .show(_instance);
                }
            });
            _btnEmptyCellColor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                    builder
                            .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                            .setAllowPresets(true)
                            .setDialogId(EMPTY_CELL_COLOR)
                            .setColor(Color.parseColor(emptyCellColor))
                            .setShowAlphaSlider(true)
                            .show(_instance);
                }
            });

            // As with the name, the watcher is added after setText so the initial note does not
            // set the flag.
            _note.setText(_editingProject.GetNote());
            _note.addTextChangedListener(new TextWatcher()
            {
                public void	afterTextChanged (Editable s) {}
                public void	beforeTextChanged (CharSequence s, int start, int count, int after) {}
                public void	onTextChanged (CharSequence s, int start, int before, int count)
                {
                    _isDataChanged = true;
                }
            });

            count = (_editingProject != null) ?
                    TabRow.CountProjectsTabsByProject(_instance, _editingProject.GetIdFromServer()) :
                    0L;
            _btnProjectTabs.SetDescription(
                    "Project has " + ((count == 0L) ? "no" : count) + " tab(s)");

            count = (_editingProject != null) ?
                    ControllerRow.CountProjectsControllersByProject(_instance, _editingProject.GetIdFromServer()) :
                    0L;
            _btnProjectControllers.SetDescription(
                    "Project has " + ((count == 0L) ? "no" : count) + " controller(s)");
        }
	}

    /**
     * Called only from the saved broadcast, so the row keeps its earlier id until that broadcast
     * arrives.
     */
    private void SetSavedProjectId(long projectId)
    {
        Global.HideSoftKeyboard(_instance);
		_editingProject.SetIdFromServer(projectId);
    }

    /**
     * Dismisses the indicator created by the last Save, if any; errors while cancelling are
     * ignored.
     */
    private void CancelLoading()
    {
        try
        {
            if(_loading != null) _loading.CancelLoading();
        }
        catch (Exception ex)
        {

        }
    }

	/**
	 * Save continues the save, and a successful save finishes the screen; Cancel discards the
	 * edits and finishes with the row's unchanged id.
	 */
	private void AskSave()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				_instance,
				R.style.AppCompatAlertDialogStyle);
		builder.setTitle("Attention");
		builder.setMessage("Do you want to save project settings?");

		builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
            {
				// SaveProjectAsync runs in the background, so the id put into the result is
				// whatever the row holds right now. A refused name keeps the screen open.
				Save();
				if (!_isDataChanged) FinishActivity();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
            {
				dialog.cancel();
				FinishActivity();
			}
		});
		builder.show();
	}

    private void Save()
    {
		try
        {
			String name = _name.getText().toString();
			String note = _note.getText().toString();

            boolean isValid = true;
            
			// Only the name is required; an empty note is saved as an empty string.
			if (name.length() == 0)
            {
				_name.setError("Please fill name");
				_name.requestFocus();
				isValid = false;
			}

            if(isValid)
            {
                // The form values go into the row before the background save starts, so the task
                // gets the edited values.
                _editingProject.SetProjectName(name);
                _editingProject.SetNote(note);

                _loading = new Loading();
                _loading.ShowLoading(_instance, "Saving project..");
                new SaveProjectAsync(_instance).execute(_editingProject);

                // The flag is cleared as soon as the save starts, not when it succeeds, so a later
                // failure does not prompt again on leaving; any exception in this method is
                // swallowed and the flag stays set.
                _isDataChanged = false;
            }
		}
		catch (Exception ex) {}
	}

	/**
	 * Always reports RESULT_OK, even when edits were discarded; the id is whatever the row holds
	 * at that moment.
	 */
	private void FinishActivity()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id", _editingProject.GetIdFromServer());
        setResult(AppCompatActivity.RESULT_OK, returnIntent);
        finish();
	}

	/**
	 * Formats only the color channels and drops alpha, for example 0xFF336699 gives "RGB(51, 102,
	 * 153)".
	 */
	private String RGB(int colorValue)
    {
		String s = "RGB(";
		s += Color.red(colorValue) + ", ";
		s += Color.green(colorValue) + ", ";
		s += Color.blue(colorValue) + ")";
		return s;
	}
}
