/*
 * Runs the main screen: the active project's tabs appear as pages in a ViewPager with a TabLayout,
 * and a navigation drawer opens the other screens. On creation it starts a sync when no projects
 * are stored locally, otherwise it draws the tabs at once. When the sync finishes, a "sync-events"
 * local broadcast calls DrawTabs. Four local broadcast receivers are registered in onResume and
 * removed in onPause, so events are handled only while the activity is in the foreground. Page
 * changes asked for by broadcast are throttled by a flag that is reset 600 ms later on the main
 * thread.
 */
package com.lanvinix.smart.house;

import Fragments.Main.DynamicControlsFragment;
import Fragments.Main.DynamicFragmentsCustomAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.FormulaRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.CheckConnectivityAsync;
import essentials.HttpMethtods.HttpParams;
import essentials.HttpMethtods.Synchronize;
import essentials.Network.Connectivity;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
    /**
     * Request codes tell onActivityResult which child screen returned. The project, scan, add and
     * controllers screens can trigger a redraw, and account settings refreshes empty cells.
     * REQUEST_BATTERY_IGNORE is passed to the permission request made in onCreate.
     */
    private static final int START_PROJECTS_ACTIVITY = 1001;
    private static final int SCAN_CONTROLLER_ACTIVITY = 1002;
    private static final int ACCOUNT_SETTINGS_ACTIVITY = 1003;
    private static final int ADD_CONTROLLER_ACTIVITY = 1004;
    private static final int CONTROLLERS_ACTIVITY = 1005;
    private static final int REQUEST_BATTERY_IGNORE = 1006;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set to this in onCreate and used as the Context inside anonymous listeners and receivers,
     * where a bare this would mean the inner object.
     */
    private MainActivity _instance;
    private LinearLayout _layoutTabPager;
    private ViewPager _viewPager;
    private TextView _lblMessage;
    private TabLayout _tabLayout;
    private ActionBarDrawerToggle _toggle;
    private DynamicFragmentsCustomAdapter _pagerAdapter;
    private Loading _loading;

    /**
     * Gate for ChangeSelectedPage: StartPageChangeDelay sets it false and
     * updateRunnablePageChangeDelay sets it back to true.
     */
    private boolean _changeIsAllowed = true;
    /**
     * Replaced on every delay because a cancelled java.util.Timer throws if asked to schedule
     * again.
     */
    private Timer _timerPageChangeDelay = new Timer();
    /**
     * Created during field initialisation on the main thread, so posts through it run there. This
     * keeps the flag reset off the Timer thread.
     */
    private final Handler _myHandlerPageChangeDelay = new Handler();
    private final Runnable updateRunnablePageChangeDelay = new Runnable()
    {
        @Override
        public void run()
        {
            _changeIsAllowed = true;
        }
    };

    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both extras default to false when absent. A fresh Connectivity is built for each
            // broadcast and shows its offline alert against this activity.
            boolean serviceAvailable = intent.getBooleanExtra("IsServiceAvailable", false);
            boolean globalAvailable = intent.getBooleanExtra("IsGlobalAvailable", false);
            Connectivity connectivity = new Connectivity();
            connectivity.SetGlobalAvailable(globalAvailable);
            connectivity.SetServiceAvailable(serviceAvailable);
            connectivity.OfflineAlert(_instance);
        }
    };

    private BroadcastReceiver _updateMainReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Commands map to a direction for ChangeSelectedPage, -1 for left and 1 for right. Any
            // other command string is ignored.
            switch (intent.getStringExtra("command"))
            {
                case "ChangeSelectedPageLeft":
                    ChangeSelectedPage(-1);
                    break;
                case "ChangeSelectedPageRight":
                    ChangeSelectedPage(1);
                    break;
            }
        }
    };

    private BroadcastReceiver _componentsLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The sync reports completion through this broadcast, so the tabs are redrawn from the
            // freshly stored local data.
            DrawTabs();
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
        setContentView(R.layout.activity_main);
        // The home button shows the drawer icon. Its taps reach _toggle through
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Must be assigned before the calls below, which all use _instance as their context.
        _instance = this;
        try
        {
            _layoutTabPager = (LinearLayout) findViewById(R.id.layoutTabPager);
            _lblMessage = (TextView) findViewById(R.id.lblMessage);
            CreateDrawerMenu();
            SyncOrDraw();
            // The request is made only when the permission is not yet granted; see
            // AskForPermission.
            AskForPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", REQUEST_BATTERY_IGNORE);
        }
        catch (Exception ex)
        {
            Log.e("MainAcivityCreate", ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.synchronize:
                // A manual sync first wipes the local tables (DeleteAll also redraws, which shows
                // the empty message). It then rebuilds the pager and starts the sync; the
                // sync-events broadcast draws the new data when it arrives.
                DeleteAll();
                SetupTabLayout();
                Sync();
                return true;
            case R.id.checkboxWidgetSettings:
                // isChecked still holds the state from before the click, so it is inverted. The
                // new value is saved, shown on the item and then pushed to every created fragment.
                boolean currentState = !item.isChecked();
                SharedPreferenceProperties.SaveWidgetSettingsEnabled(_instance, currentState);
                item.setChecked(currentState);
                UpdateAllEmptyCells();
                return true;
            default:
                break;
        }
        // Items not handled above go to the drawer toggle, which consumes the home button tap by
        // opening or closing the drawer.
        if (_toggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //add the new menu to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Relies on the widget-settings checkbox being the first item in menu_main. Its saved
        // state is restored each time the menu is built.
        MenuItem item = menu.getItem(0);
        item.setChecked(SharedPreferenceProperties.GetWidgetSettingsEnabled(_instance));
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The connectivity check sits in finally so it starts even if registration throws. The
        // connectivity-events receiver is registered before it.
        try
        {
            // Action strings must match what the senders broadcast. Registration is paired with
            // the unregistration in onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(_connectivityReceiver, new IntentFilter("connectivity-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_updateMainReceiver, new IntentFilter("main-action-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_componentsLoadedReceiver, new IntentFilter("sync-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        }
        catch (Exception e)
        {

        }
        finally
        {
            /*
            Will check connectivity here every resume
             */
            new CheckConnectivityAsync(_instance).execute(HttpParams.SERVER_ADDRESS);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            // Unregisters the same four receivers added in onResume, and any exception is
            // swallowed so super.onPause still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_connectivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_updateMainReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_componentsLoadedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        }
        catch (Exception ex)
        {

        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // Four request codes share one branch: the tabs are redrawn only if the child screen
            // set the project-changed preference. The flag is then cleared so later returns do not
            // redraw again.
            switch (requestCode)
            {
                case START_PROJECTS_ACTIVITY:
                case SCAN_CONTROLLER_ACTIVITY:
                case ADD_CONTROLLER_ACTIVITY:
                case CONTROLLERS_ACTIVITY:
                    if(SharedPreferenceProperties.GetProjectChanged(_instance))
                    {
                        DrawTabs();
                        SharedPreferenceProperties.SaveProjectChanged(_instance, false);
                    }
                    break;
                case ACCOUNT_SETTINGS_ACTIVITY:
                    // Account settings can affect what empty cells show, so every created fragment
                    // refreshes without rebuilding the pager.
                    UpdateAllEmptyCells();
                    break;
            }
        }
        catch (Exception ex)
        {
            Log.e("onActivityResult", ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // When the user did not choose to stay logged in, the device record is saved for the
        // stored user id with null, null and false before closing.
        if (!SharedPreferenceProperties.GetStayLoggedIn(_instance))
            Global.SaveUserDevice(_instance, SharedPreferenceProperties.GetUserId(_instance), null, null, false);
        // finish runs before super so the activity closes rather than just going back within its
        // task.
        finish();
        super.onBackPressed();
    }

    private void CreateDrawerMenu()
    {
        try
        {
            final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            // Links the action bar home button to the drawer. syncState makes the icon match the
            // drawer's current open or closed state.
            _toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            {
            };
            drawerLayout.addDrawerListener(_toggle);
            _toggle.syncState();

            TextView lblUserName = (TextView) findViewById(R.id.lblUserName);
            final DescriptiveButton btnProjects = (DescriptiveButton) findViewById(R.id.btnProjects);
            final DescriptiveButton btnScanController = (DescriptiveButton) findViewById(R.id.btnScanController);
            final DescriptiveButton btnAddController = (DescriptiveButton) findViewById(R.id.btnAddController);
            final DescriptiveButton btnControllers = (DescriptiveButton) findViewById(R.id.btnControllers);
            final DescriptiveButton btnFormulas = (DescriptiveButton) findViewById(R.id.btnFormulas);
            final DescriptiveButton btnAccountSettings = (DescriptiveButton) findViewById(R.id.btnAccountSettings);
            final DescriptiveButton btnSignOut = (DescriptiveButton) findViewById(R.id.btnSignOut);
            final DescriptiveButton btnAbout = (DescriptiveButton) findViewById(R.id.btnAbout);

            // The drawer header shows the email stored in preferences.
            lblUserName.setText(SharedPreferenceProperties.GetUserEmail(_instance));
            btnProjects.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    Intent intent = new Intent(_instance, ProjectsActivity.class);
                    // Mode 0 is passed as an int extra. The projects screen returns with a result
                    // so the project-changed check in onActivityResult can run.
                    intent.putExtra("mode", 0);
                    startActivityForResult(intent, START_PROJECTS_ACTIVITY);
                }
            });
            btnScanController.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // The tab id comes from the fragment last recorded as selected, either by the
                    // pager's onPageSelected or by DrawTabs.
                    Intent intent = new Intent(_instance, ScanControllerActivity.class);
                    /* Passin Selected Tab Id for Empty Cell creation*/
                    intent.putExtra("tabId", DynamicFragmentsCustomAdapter.GetSelectedFragment().GetTabId());
                    startActivityForResult(intent, SCAN_CONTROLLER_ACTIVITY);
                }
            });
            btnAddController.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    Intent intent = new Intent(_instance, AddControllerActivity.class);
                    /* Passin Selected Tab Id for Empty Cell creation*/
                    intent.putExtra("tabId", DynamicFragmentsCustomAdapter.GetSelectedFragment().GetTabId());
                    startActivityForResult(intent, ADD_CONTROLLER_ACTIVITY);
                }
            });
            btnControllers.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // The active project id is read from preferences and passed as a Long extra.
                    Long activeProjectId = SharedPreferenceProperties.GetActiveProjectId(_instance);
                    Intent intent = new Intent(_instance, ControllersActivity.class);
                    intent.putExtra("projectId", activeProjectId);
                    startActivityForResult(intent, CONTROLLERS_ACTIVITY);
                }
            });
            btnFormulas.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // Started without a result, so returning from formulas triggers no redraw.
                    startActivity(new Intent(_instance, FormulasActivity.class));
                }
            });
            btnAccountSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    Intent intent = new Intent(_instance, AccountSettingsActivity.class);
                    startActivityForResult(intent, ACCOUNT_SETTINGS_ACTIVITY);
                }
            });
            btnSignOut.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // After signing out, CLEAR_TOP with NEW_TASK together with finish makes login
                    // the current screen, so back does not return here.
                    Global.SignOut(_instance);
                    Intent intent = new Intent(_instance, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            btnAbout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    Intent intent = new Intent(_instance, AboutActivity.class);
                    startActivity(intent);
                }
            });
        }
        catch (Exception ex)
        {

        }
    }

    private void SetupTabLayout()
    {
        try
        {
            // Each call makes a new adapter, so fragment registrations from a previous draw are
            // dropped; the tab and pager views themselves are reused.
            _tabLayout = (TabLayout) _layoutTabPager.findViewById(R.id.tabLayout);
            _viewPager = (ViewPager) _layoutTabPager.findViewById(R.id.viewPager);
            _pagerAdapter = new DynamicFragmentsCustomAdapter(getSupportFragmentManager());
            // Colours become "#"+hex strings for Color.parseColor. For example, the int 0xFF3F51B5
            // gives "ff3f51b5", and then "#ff3f51b5", which parses back as #AARRGGBB.
            String activeColorStr = Integer.toHexString(ContextCompat.getColor(_instance, R.color.tabActiveText));
            String inactiveColorStr = Integer.toHexString(ContextCompat.getColor(_instance, R.color.tabNotActiveText));
            activeColorStr = "#" + activeColorStr;
            inactiveColorStr = "#" + inactiveColorStr;

            // The pager is kept across redraws, so the previous adapter's listeners go first.
            _viewPager.clearOnPageChangeListeners();
            _viewPager.setAdapter(_pagerAdapter);
            _tabLayout.setupWithViewPager(_viewPager);
            _tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(_instance, R.color.tabActiveText));
            // The first argument is the normal text colour and the second the selected tab's text
            // colour.
            _tabLayout.setTabTextColors(Color.parseColor(inactiveColorStr), Color.parseColor(activeColorStr));

            // Added after clearOnPageChangeListeners, so only the listener for the current adapter
            // reacts to selection.
            _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                /*
                 After page is selected update its widgets
                 and set it as the selected fragment
                 */
                public void onPageSelected(int position)
                {
                    // Returns null when the page's fragment has not been created yet. In that case
                    // the selection is not recorded and no widgets update.
                    DynamicControlsFragment currentFragment = (DynamicControlsFragment) _pagerAdapter.getRegisteredFragment(position);
                    if (currentFragment != null)
                    {
                        currentFragment.UpdateAllWidgets();
                        DynamicFragmentsCustomAdapter.SetSelectedFragment(currentFragment);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });
        }
        catch (Exception ex)
        {

        }
    }

    private void SyncOrDraw()
    {
        // Zero local projects, as after DeleteAll, means data must first come from a sync.
        // Otherwise the stored data is drawn directly.
        long countProjects = ProjectRow.CountUserProjects(_instance);
        if(countProjects==0)
            Sync();
        else
            DrawTabs();
    }

    private void Sync()
    {
        try
        {
            // The dialog is kept in _loading so the cancel-loading-events receiver can close it.
            // The finished sync redraws through the sync-events broadcast.
            _loading = new Loading();
            _loading.ShowLoading(_instance, "Syncing");
            Synchronize synchronize = new Synchronize(_instance);
            synchronize.execute();
        }
        catch (Exception ex)
        {

        }
    }

    public void DrawTabs()
    {
        try
        {
            SetupTabLayout();
            String message = null;
            // The project check runs second, so its message wins. For example, with 0 projects and
            // 0 tabs the user sees "Create new project"; with 2 projects and 0 tabs, "Create new
            // tab".
            long countTabs = TabRow.CountProjectsTabs(_instance);
            long countUserProjects = ProjectRow.CountUserProjects(_instance);
            if (countTabs == 0)
                message = "Create new tab to start..\nGo to Menu -> Projects -> Edit..";
            if (countUserProjects == 0)
                message = "Create new project to start..\nGo to Menu -> Projects..";

            if (message != null)
            {
                _lblMessage.setVisibility(View.VISIBLE);
                _layoutTabPager.setVisibility(View.GONE);
                _lblMessage.setText(message);
            }
            else
            {
                _lblMessage.setVisibility(View.GONE);
                _layoutTabPager.setVisibility(View.VISIBLE);
                long projectId = SharedPreferenceProperties.GetActiveProjectId(_instance);
                // The title changes only when the active project id resolves to a row. Otherwise
                // the previous title stays.
                ProjectRow project = ProjectRow.GetByIdFromServer(_instance, projectId);
                if (project != null)
                    getSupportActionBar().setTitle(project.GetProjectName());
                // The selection is cleared before the tabs are replaced so a fragment from the old
                // adapter is not kept. It is read back once the new tabs are added.
                DynamicFragmentsCustomAdapter.SetSelectedFragment(null);
                List<TabRow> tabs = TabRow.GetAllByProject(_instance, projectId);
                // Keeps every page alive so getRegisteredFragment can find each fragment. For
                // example, 4 tabs give a limit of 3; ViewPager raises values below 1 to its
                // default of 1.
                _viewPager.setOffscreenPageLimit(tabs.size() - 1);
                _pagerAdapter.RemoveAllTabs();
                _pagerAdapter.addTabs(tabs);
                // Labels are set from the adapter's shared tabs list, each at the position the
                // adapter reports for that tab.
                for (TabRow tab : DynamicFragmentsCustomAdapter.tabs)
                {
                    int pos = _pagerAdapter.getItemPosition(tab);
                    _tabLayout.getTabAt(pos).setText(tab.GetTabName());
                }
                // Stays null unless a selection was recorded while the tabs were added. When set,
                // that fragment refreshes its empty cells and background.
                DynamicControlsFragment mainFragment = DynamicFragmentsCustomAdapter.GetSelectedFragment();
                if(mainFragment!=null)
                {
                    mainFragment.UpdateEmptyCells();
                    mainFragment.SetBackGroundColor();
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns true only when the page actually moved. For example, with 3 child views and current
     * page 2, direction 1 fails 2 < 2 and returns false. Directions other than ±1 never move.
     */
    public boolean ChangeSelectedPage(int direction)
    {
        if (_changeIsAllowed && _viewPager != null)
        {
            // The upper bound is the pager's child view count, which tracks the tab count when the
            // offscreen limit from DrawTabs keeps every page alive.
            int tabCount = _viewPager.getChildCount();
            int currentPage = _viewPager.getCurrentItem();
            if (direction == -1)
            {
                if (currentPage > 0)
                {
                    _viewPager.setCurrentItem(currentPage - 1);
                    StartPageChangeDelay();
                    return true;
                }
            }
            else if (direction == 1)
            {
                if (currentPage < (tabCount - 1))
                {
                    _viewPager.setCurrentItem(currentPage + 1);
                    StartPageChangeDelay();
                    return true;
                }
            }
        }
        return false;
    }

    private void StartPageChangeDelay()
    {
        // The flag drops immediately and the old timer is cancelled, so only the latest change
        // schedules the reset. Moves are allowed again 600 ms after the last one.
        _changeIsAllowed = false;
        _timerPageChangeDelay.cancel();
        _timerPageChangeDelay = new Timer();
        _timerPageChangeDelay.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The Timer runs on its own thread, so the flag reset is posted to the main-thread
                // handler.
                _myHandlerPageChangeDelay.post(updateRunnablePageChangeDelay);
            }
        }, 600);
    }

    private void CancelLoading()
    {
        try
        {
            // _loading is null when no sync dialog is showing. Clearing it makes repeated cancel
            // broadcasts harmless.
            if (_loading != null)
                _loading.CancelLoading();
            _loading = null;
        }
        catch (Exception e)
        {

        }
    }

    public void UpdateAllEmptyCells()
    {
        // Walks every adapter position, but only fragments already created and registered are
        // refreshed; null entries are skipped.
        int count=_pagerAdapter.getCount();
        for(int i=0;i<count;i++)
        {
            DynamicControlsFragment fragment = (DynamicControlsFragment) _pagerAdapter.getRegisteredFragment(i);
            if(fragment!=null)
                fragment.UpdateEmptyCells();
        }

    }

    private void DeleteAll()
    {
        // Clears the local gauge, switch, LED, project, controller, tab and formula data and
        // resets the active project to 0. DrawTabs then shows the "create project" message.
        GaugeRow.DeleteAll(_instance);
        SwitchRow.DeleteAll(_instance);
        LedRow.DeleteAll(_instance);
        ProjectRow.DeleteAll(_instance);
        ControllerRow.DeleteAll(_instance);
        TabRow.DeleteAll(_instance);
        FormulaRow.DeleteAll(_instance);
        SharedPreferenceProperties.SaveActiveProjectId(_instance, 0L);
        DrawTabs();
    }

    private void AskForPermission(String permission, Integer requestCode)
    {
        // Requests only when not granted. Both branches make the same request, so the rationale
        // check does not change behaviour; the result returns with the given request code.
        if (ContextCompat.checkSelfPermission(_instance, permission)!= PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(_instance,
                    permission))
            {
                ActivityCompat.requestPermissions(_instance,
                        new String[]{permission},
                        requestCode);
            } else
            {
                ActivityCompat.requestPermissions(_instance,
                        new String[]{permission},
                        requestCode);
            }
        }
    }
}
