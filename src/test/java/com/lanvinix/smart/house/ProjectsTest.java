/*
 * Robolectric tests that walk from MainActivity through the project list, the project settings
 * form and the tab list. Each test checks three places: the views on screen, the tree the test
 * server holds for the user (server.userTree), and the local rows read through ProjectRow, TabRow
 * and ControllerRow. Users, projects, tabs and sometimes a scanned device are seeded before
 * startApp, so the app loads that data on its first screen. Screens are opened with open, or with
 * choose plus child, and closed with onBackPressed followed by back; the parent screen is checked
 * only after back has run.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;
import com.lanvinix.smart.house.customusercontrols.DescriptiveColorPickerButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.SettingsSaver.SharedPreferenceProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectsTest extends AppTestBase
{

    /**
     * Each project gets exactly one tab, so the name of tab 0 in MainActivity shows which project
     * is loaded.
     */
    @Test
    public void projectListSwitchesTheActiveProject() throws Exception
    {
        long user = rememberedUser("ann@example.com", "secret");
        long home = seedProject(user, "Home");
        seedTab(home, "Kitchen");
        long cottage = seedProject(user, "Cottage");
        seedTab(cottage, "Garage");

        MainActivity main = startApp();
        // Home was seeded first, and its Kitchen tab is what MainActivity shows on start.
        assertEquals("Kitchen", tabName(main, 0));

        ProjectsActivity projects = open(main, R.id.btnProjects, ProjectsActivity.class);
        GridLayout grid = projects.findViewById(R.id.grid_layout);
        // The grid holds one tile per project, in the order they were seeded.
        assertEquals(2, grid.getChildCount());
        assertEquals("Home", item(grid, 0).GetName());
        // Robolectric's shadow reports which drawable resource the tile image came from;
        // star_selected marks the active project and star marks every other one.
        assertEquals(R.drawable.star_selected, shadowOf(item(grid, 0).GetImage()).getCreatedFromResId());
        assertEquals(R.drawable.star, shadowOf(item(grid, 1).GetImage()).getCreatedFromResId());

        // One click both stores the new active id in shared preferences and swaps the stars in the
        // open grid, without reopening the screen.
        item(grid, 1).performClick();
        assertEquals(cottage, SharedPreferenceProperties.GetActiveProjectId(app));
        assertEquals(R.drawable.star, shadowOf(item(grid, 0).GetImage()).getCreatedFromResId());
        assertEquals(R.drawable.star_selected, shadowOf(item(grid, 1).GetImage()).getCreatedFromResId());

        // MainActivity shows the switch only after this return: both the tab and the action bar
        // title now come from Cottage.
        projects.onBackPressed();
        back(main, projects);
        assertEquals("Garage", tabName(main, 0));
        assertEquals("Cottage", main.getSupportActionBar().getTitle());
    }

    @Test
    public void newProjectIsSavedWithItsColours() throws Exception
    {
        long user = rememberedUser("ann@example.com", "secret");
        MainActivity main = startApp();
        ProjectsActivity projects = open(main, R.id.btnProjects, ProjectsActivity.class);
        // With no projects yet, the notification label is visible instead of an empty grid.
        assertEquals(View.VISIBLE, projects.findViewById(R.id.labelProjectsNotification).getVisibility());

        ProjectSettingsActivity settings = open(projects, R.id.floatButtonNew, ProjectSettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // String.valueOf turns a missing error into the text "null", so this comparison also fails
        // when no error was set.
        assertEquals("Please fill name", String.valueOf(((TextView) settings.findViewById(R.id.name)).getError()));
        // Leaving with a change and no name: Save in the question keeps the screen open
        ((TextView) settings.findViewById(R.id.note)).setText("Ground floor");
        // The note was changed, so leaving asks a question first; the name is still empty.
        settings.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handler is posted to the main looper, so the looper is idled before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isFinishing());

        ((TextView) settings.findViewById(R.id.name)).setText("Home");
        ((TextView) settings.findViewById(R.id.note)).setText("Ground floor");
        // Colours are typed as eight hex digits (alpha first) without '#'. The button and the
        // server both report them with a leading '#', e.g. "ff336699" becomes "#ff336699".
        pickColor(settings, R.id.btnBackgroundColor, "ff336699");
        pickColor(settings, R.id.btnEmptyCellColor, "80112233");
        assertEquals("#ff336699", ((DescriptiveColorPickerButton) settings.findViewById(R.id.btnBackgroundColor)).GetHexColor());
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The save reaches the server asynchronously, so the server tree is read only after
        // waitLoading.
        waitLoading();
        JSONObject saved = server.userTree(user).getJSONArray("projectsDTO").getJSONObject(0);
        assertEquals("Home", saved.getString("projectName"));
        assertEquals("Ground floor", saved.getString("note"));
        assertEquals("#ff336699", saved.getString("backgroundColor"));
        assertEquals("#80112233", saved.getString("emptyCellColor"));

        settings.onBackPressed();
        // The list is rebuilt on return: one tile, with the note shown as its description.
        back(projects, settings);
        GridLayout grid = projects.findViewById(R.id.grid_layout);
        assertEquals(1, grid.getChildCount());
        assertEquals("Home", item(grid, 0).GetName());
        assertEquals("Ground floor", item(grid, 0).GetDescription());

        // A second project with the same name is refused with a toast. The server still holds one
        // project, and the form stays open for the next attempt.
        settings = open(projects, R.id.floatButtonNew, ProjectSettingsActivity.class);
        ((TextView) settings.findViewById(R.id.name)).setText("Home");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitForToast("Project with this name already exists.");
        assertEquals(1, server.userTree(user).getJSONArray("projectsDTO").length());

        ((TextView) settings.findViewById(R.id.name)).setText("Cottage");
        ((TextView) settings.findViewById(R.id.note)).setText("007");
        pickColor(settings, R.id.btnBackgroundColor, "ff336699");
        // Defaults resets both colours to "#fff5f5f5" and "#ffcfd8dc", undoing the background pick
        // made just before.
        shadowOf(settings).clickMenuItem(R.id.action_defaults);
        assertEquals("#fff5f5f5", ((DescriptiveColorPickerButton) settings.findViewById(R.id.btnBackgroundColor)).GetHexColor());
        assertEquals("#ffcfd8dc", ((DescriptiveColorPickerButton) settings.findViewById(R.id.btnEmptyCellColor)).GetHexColor());
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitLoading();
        // The new project is second in the server's projectsDTO array.
        saved = server.userTree(user).getJSONArray("projectsDTO").getJSONObject(1);
        assertEquals("Cottage", saved.getString("projectName"));
        assertEquals("#fff5f5f5", saved.getString("backgroundColor"));
        assertEquals("#ffcfd8dc", saved.getString("emptyCellColor"));
        // The note is read back from the local row, looked up by the server id, so the local copy
        // must hold the same text, "007" with its zeros.
        assertEquals("007", ProjectRow.GetByIdFromServer(app, saved.getLong("id")).GetNote());
    }

    @Test
    public void editedProjectIsSavedAndShown() throws Exception
    {
        long user = rememberedUser("ann@example.com", "secret");
        seedProject(user, "Home");
        MainActivity main = startApp();
        ProjectsActivity projects = open(main, R.id.btnProjects, ProjectsActivity.class);
        GridLayout grid = projects.findViewById(R.id.grid_layout);

        // Edit comes from the tile's menu; child picks up the settings screen it starts, and the
        // form opens filled with the project's name.
        choose(item(grid, 0), R.id.action_edit);
        ProjectSettingsActivity settings = child(projects, ProjectSettingsActivity.class);
        assertEquals("Home", ((TextView) settings.findViewById(R.id.name)).getText().toString());
        ((TextView) settings.findViewById(R.id.name)).setText("Town house");
        ((TextView) settings.findViewById(R.id.note)).setText("Two floors");
        // Only the empty-cell colour is picked, so only that colour is asserted.
        pickColor(settings, R.id.btnEmptyCellColor, "ff445566");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitLoading();
        JSONObject saved = server.userTree(user).getJSONArray("projectsDTO").getJSONObject(0);
        assertEquals("Town house", saved.getString("projectName"));
        assertEquals("Two floors", saved.getString("note"));
        assertEquals("#ff445566", saved.getString("emptyCellColor"));

        settings.onBackPressed();
        back(projects, settings);
        // Editing replaces the tile in place: the count stays at one.
        assertEquals(1, grid.getChildCount());
        assertEquals("Town house", item(grid, 0).GetName());
        assertEquals("Two floors", item(grid, 0).GetDescription());
    }

    @Test
    public void deletedProjectGoesWithItsTabsAndControllers() throws Exception
    {
        long user = rememberedUser("ann@example.com", "secret");
        long home = seedProject(user, "Home");
        long kitchen = seedTab(home, "Kitchen");
        // The device is registered and scanned into Kitchen through the API, so that Home owns one
        // controller before the app starts.
        server.registerDevice("SN-HOME-0001", "THERMO");
        call("POST", "/api/Controllers/ScanController", new JSONObject().put("SN", "SN-HOME-0001").put("TabId", kitchen).put("ProjectID", home));
        seedTab(seedProject(user, "Cottage"), "Porch");
        MainActivity main = startApp();
        assertEquals("Kitchen", tabName(main, 0));
        // The local database already holds that controller once the app has started.
        assertEquals(1, ControllerRow.CountProjectsControllersByProject(app, home));
        ProjectsActivity projects = open(main, R.id.btnProjects, ProjectsActivity.class);
        GridLayout grid = projects.findViewById(R.id.grid_layout);

        choose(item(grid, 0), R.id.action_delete);
        // Delete asks for confirmation; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoading();
        assertEquals(1, grid.getChildCount());
        assertEquals("Cottage", item(grid, 0).GetName());
        JSONArray onServer = server.userTree(user).getJSONArray("projectsDTO");
        assertEquals(1, onServer.length());
        assertEquals("Cottage", onServer.getJSONObject(0).getString("projectName"));
        // The serial lookup is compared with a fixed reply after the delete. The local project,
        // tab and controller rows for Home are then all checked as gone.
        assertEquals("201", call("GET", "/api/controllers/GetControllerBySerialNumber/SN-HOME-0001", null));
        assertNull(ProjectRow.GetByIdFromServer(app, home));
        assertEquals(0, TabRow.CountProjectsTabsByProject(app, home));
        assertEquals(0, ControllerRow.CountProjectsControllersByProject(app, home));

        // The deleted project was the active one: leaving asks for another
        projects.onBackPressed();
        // While no project is active, back shows this question and stays on the list.
        assertFalse(projects.isFinishing());
        assertEquals("There is no active project selected. Please select one.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Selecting Cottage makes it active, so the next back leaves, and MainActivity loads
        // Porch.
        item(grid, 0).performClick();
        projects.onBackPressed();
        back(main, projects);
        assertEquals("Porch", tabName(main, 0));
    }

    @Test
    public void tabsAreAddedRenamedAndDeletedWhenEmpty() throws Exception
    {
        long user = rememberedUser("ann@example.com", "secret");
        long home = seedProject(user, "Home");
        long garage = seedTab(home, "Garage");
        // A RELAY2 device is scanned into Garage, which gives Garage widgets of its own.
        server.registerDevice("SN-HOME-0001", "RELAY2");
        call("POST", "/api/Controllers/ScanController", new JSONObject().put("SN", "SN-HOME-0001").put("TabId", garage).put("ProjectID", home));
        // The controller's LED was moved onto a tab of its own
        long porch = seedTab(home, "Porch");
        // The widget at index 2 of the first controller is moved to Porch through SaveWidget. This
        // happens before startApp, so the app loads the moved widget.
        JSONArray widgets = server.userTree(user).getJSONArray("projectsDTO").getJSONObject(0).getJSONArray("controllersDTO").getJSONObject(0).getJSONArray("userWidgetsDTO");
        call("POST", "/api/Widgets/SaveWidget", new JSONObject().put("ID", widgets.getJSONObject(2).getLong("id")).put("TabId", porch));
        MainActivity main = startApp();
        ProjectsActivity projects = open(main, R.id.btnProjects, ProjectsActivity.class);
        choose(item(projects.findViewById(R.id.grid_layout), 0), R.id.action_edit);
        ProjectSettingsActivity settings = child(projects, ProjectSettingsActivity.class);
        // The tab list is reached from the settings of the project opened through Edit.
        TabsActivity tabs = open(settings, R.id.btnProjectTabs, TabsActivity.class);
        GridLayout grid = tabs.findViewById(R.id.grid_layout);
        assertEquals("Garage", item(grid, 0).GetName());

        // Save with an empty name sets an error on the field and leaves the dialog showing, so
        // saveTabName can type into the same dialog.
        tabs.findViewById(R.id.floatButtonNew).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter name", String.valueOf(((EditText) dialog.findViewById(R.id.name)).getError()));
        assertTrue(dialog.isShowing());
        saveTabName("Kitchen");
        tabs.findViewById(R.id.floatButtonNew).performClick();
        saveTabName("Hall");
        // There are four tiles: Garage, Porch, Kitchen, Hall. Kitchen sits at index 2.
        assertEquals(4, grid.getChildCount());
        assertEquals("Kitchen", item(grid, 2).GetName());

        // Rename goes through the same name dialog, opened from the tile's Edit.
        choose(item(grid, 2), R.id.action_edit);
        saveTabName("Dining room");
        assertEquals("Dining room", item(grid, 2).GetName());
        // The server keeps its tabs in grid order, and a rename keeps the tab's place.
        assertEquals("[Garage, Porch, Dining room, Hall]", serverTabs(user).toString());

        // Garage holds the switches and Porch the LED: both are kept
        for (int i = 0; i < 2; i++)
        {
            choose(item(grid, i), R.id.action_delete);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Attention", shadowOf(dialog).getTitle());
            // A tab that still holds widgets gets an "Attention" dialog with its positive button
            // hidden, so only the negative button can close it.
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        assertEquals(4, grid.getChildCount());

        // Hall, at index 3, holds nothing, so its delete can be confirmed.
        choose(item(grid, 3), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoading();
        assertEquals(3, grid.getChildCount());
        assertEquals("[Garage, Porch, Dining room]", serverTabs(user).toString());
        assertEquals(3, TabRow.CountProjectsTabsByProject(app, home));

        tabs.onBackPressed();
        back(settings, tabs);
        // The button's description is refreshed with the tab count after returning from the tab
        // list.
        assertEquals("Project has 3 tab(s)", ((DescriptiveButton) settings.findViewById(R.id.btnProjectTabs)).GetDescription());
        settings.onBackPressed();
        back(projects, settings);
        projects.onBackPressed();
        back(main, projects);
        // The tab order in MainActivity is not asserted: the names are sorted in a TreeSet before
        // comparing.
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount(); i++)
            shown.add(tabName(main, i));
        assertEquals("[Dining room, Garage, Porch]", shown.toString());
    }

    // region Helpers

    /** Types the name into the open tab dialog and presses Save. */
    private void saveTabName(String name)
    {
        // This assumes the tab name dialog is the latest alert dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving a name goes through the loading step, so the grid and server are read only after
        // waitLoading.
        waitLoading();
    }

    /**
     * Returns the tab names of the first project in the server's projectsDTO array, in server
     * order. It suits tests that seed a single project.
     */
    private List<String> serverTabs(long userId) throws Exception
    {
        JSONArray tabs = server.userTree(userId).getJSONArray("projectsDTO").getJSONObject(0).getJSONArray("tabsDTO");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.length(); i++)
            names.add(tabs.getJSONObject(i).getString("tabName"));
        return names;
    }

    /** Opens the colour picker of the button, types the hex colour and presses its positive button. */
    private static void pickColor(Activity activity, int buttonId, String hex)
    {
        // Opening the picker is posted, so the looper is idled before the dialog is fetched.
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a support-library AlertDialog, which
        // ShadowAlertDialog.getLatestAlertDialog does not return, so it is taken from ShadowDialog
        // and cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText hexText = dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        // The field is focused before typing, so the picker takes the text as typed input.
        hexText.requestFocus();
        hexText.setText(hex);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's listener, so the button holds the new colour when this
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tabName(MainActivity main, int index)
    {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // getTabAt gives null for an index out of range, and this line then throws. A null tab
        // text comes back as "null".
        return String.valueOf(tabs.getTabAt(index).getText());
    }

    // endregion
}
