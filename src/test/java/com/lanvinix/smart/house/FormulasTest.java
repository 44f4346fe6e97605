/*
 * Robolectric tests for the formula list, the formula editor and push messages. Each test seeds a
 * home and its formulas through the backend's HTTP API, then opens the app through login and the
 * drawer's Formulas button. It drives tiles, popup menus and dialogs, and checks the result twice:
 * in the tile text and in the user tree the server returns. Seed must run first, because every
 * helper reads the widget ids it stores. OpenFormulas must run before Tile, Menu or Save, which
 * all search or feed the screen it opens.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButtonWithOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import essentials.DB.DBRows.FormulaRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.FCM.MyFirebaseMessagingService;
import essentials.Formulas.FormulaFieldItem;
import essentials.Formulas.FormulaOperationItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shares the seeded user, tabs and the Open/Drawn helpers of HomeTestBase, so each test starts
 * from the same two-controller home.
 */
public class FormulasTest extends HomeTestBase
{
    /**
     * Widget ids of port 1 on the THERMO (SN-T) and the RELAY2 (SN-R), read back from the server
     * by Seed.
     */
    private long _gauge;
    private long _switch;
    /**
     * The formula list screen opened by OpenFormulas; it is null until then, and Tile, Menu and
     * Save fail without it.
     */
    private FormulasActivity _formulas;

    // region Helpers

    private void Seed() throws Exception
    {
        // SeedHome must come first: Id looks the widgets up in the user tree of the _user it
        // creates.
        SeedHome();
        _gauge = Id("SN-T", 1);
        _switch = Id("SN-R", 1);
    }

    /** A formula "gauge > 30" that notifies in the app, saved through the server's API. */
    private long SeedFormula(String name, LocalDateTime muted, long muteSeconds, boolean active) throws Exception
    {
        // org.json drops a key that is put with a null value, so an unmuted formula is sent
        // without DateMuted at all. Active travels as the string "true" or "false". The condition
        // names the widget as gauge_<id> with WidgetTypeId 1, and the empty Works list leaves only
        // the in-app notification. The returned id is the "id" of the server's reply.
        return Post("/api/Formulas/SaveFormula", new JSONObject().put("UserId", _user).put("Name", name)
                .put("DateMuted", muted == null ? null : muted.toString()).put("MuteSeconds", muteSeconds).put("Active", String.valueOf(active))
                .put("ConditionFieldsJson", "[{\"ID\":" + _gauge + ",\"WidgetTypeId\":1}]")
                .put("ConditionsJson", "[{\"ID\":" + _gauge + ",\"OP\":\">\",\"Val\":\"30\",\"WidgetTypeId\":1}]")
                .put("ConditionsBlock", "(gauge_" + _gauge + " > 30)")
                .put("WorksJson", "{\"Notification\":{\"Message\":\"Hot\",\"Application\":true,\"Email\":false},\"Works\":[]}"));
    }

    /** The server's formula, as GetUser returns it, or null. */
    private JSONObject Formula(long id)
    {
        try
        {
            // Each call fetches the tree from the server again, so the polling lambdas below see
            // every new server-side change.
            JSONArray formulas = server.userTree(_user).getJSONArray("formulasDTO");
            for (int i = 0; i < formulas.length(); i++)
            {
                if (formulas.getJSONObject(i).getLong("id") == id)
                    return formulas.getJSONObject(i);
            }
            return null;
        }
        catch (JSONException e)
        {
            // Rethrown unchecked so callers, lambdas included, need not declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    /** The app opened, then the drawer's Formulas button. */
    private void OpenFormulas()
    {
        // Open returns only once the gauge is drawn, so the dashboard has synced before the drawer
        // button is clicked.
        MainActivity main = Open(_gauge);
        main.findViewById(R.id.btnFormulas).performClick();
        _formulas = next(main, FormulasActivity.class);
    }

    /**
     * Matches tiles on the name their button shows and returns null when none matches; the waits
     * for a new, renamed or removed tile rely on that null.
     */
    private DescriptiveButtonWithOptions Tile(String name)
    {
        GridLayout grid = _formulas.findViewById(R.id.grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            DescriptiveButtonWithOptions tile = grid.getChildAt(i).findViewById(R.id.btnItem);
            if (name.equals(tile.GetName()))
                return tile;
        }
        return null;
    }

    /** The tile's options button, then the popup menu's item. */
    private void Menu(String tile, int itemId)
    {
        ((ViewGroup) Tile(tile).findViewById(R.id.layoutAdditionalButton)).getChildAt(0).performClick();
        // Lets the popup menu be shown before its window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup has its own window; the last registered view root is taken as that newest
        // window.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView list = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        // Clicks every row whose MenuItem id matches; a null view is enough for the list's click
        // listener.
        for (int i = 0; i < list.getCount(); i++)
        {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId)
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
        }
        // Runs the menu click and whatever it posts before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The formula screen's Save; its result goes back to the list as the system would. */
    private void Save(FormulaSettingsActivity settings)
    {
        // Save's work ends in finish(), so the test waits for isFinishing before it reads the
        // result intent.
        settings.findViewById(R.id.txSave).performClick();
        waitFor("formula saved", settings::isFinishing);
        // The result is handed to the list by hand, with the editor's own intent as the request,
        // as the list's onActivityResult would get it.
        shadowOf(_formulas).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
    }

    /**
     * Selects every item that matches, so with duplicates the last match stays selected; with no
     * match the selection is left unchanged. The cast to T is unchecked, so a predicate of the
     * wrong type fails with a ClassCastException.
     */
    private static <T> void Select(Spinner spinner, Predicate<T> choice)
    {
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (choice.test((T) spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        }
    }

    /** The "if" tab's new condition dialog: widget, operation and value, then OK. */
    private void AddCondition(FormulaSettingsActivity settings, long widgetId, String operation, String value)
    {
        settings.findViewById(R.id.txAddNewCondition).performClick();
        // The new condition dialog is the latest one shown; every step below acts on it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Select(dialog.findViewById(R.id.spinnerWidgets), (FormulaFieldItem field) -> field.GetWidgetId() == widgetId);
        Select(dialog.findViewById(R.id.spinnerOperations), (FormulaOperationItem op) -> op.GetOperationMathSymbol().equals(operation));
        ((TextView) dialog.findViewById(R.id.txValue)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String Text(View view)
    {
        // Tiles show their state as a description, while other views show plain text; any other
        // view type fails the cast.
        return view instanceof DescriptiveButtonWithOptions ? ((DescriptiveButtonWithOptions) view).GetDescription() : ((TextView) view).getText().toString();
    }

    /**
     * The tag string carries the notification id: a formula id or any number. The notification is
     * then read back under that same id cast to int, for example tag 7 gives getNotification(7).
     */
    private Notification Push(String title, long tag, String body)
    {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(new RemoteMessage.Notification(title, String.valueOf(tag), body), null));
        return Notifications().getNotification((int) tag);
    }

    private ShadowNotificationManager Notifications()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // endregion

    @Test
    public void formulaListShowsEachFormulasStateAndMute() throws Exception
    {
        Seed();
        // Nanoseconds are dropped so the expected "Muted Until" text, which shows whole seconds,
        // matches what the server stores.
        LocalDateTime muted = LocalDateTime.now().withNano(0);
        SeedFormula("Heat", null, 300, true);
        SeedFormula("Frost", muted, -1, false);
        SeedFormula("Damp", muted, 600, true);

        OpenFormulas();

        // The three states: active and unmuted; muted with MuteSeconds -1, shown as permanent; and
        // muted for 600 s, shown as DateMuted plus 600 s. The misspellings are what the app
        // displays.
        assertEquals("Active", Text(Tile("Heat")));
        assertEquals("Inactice.    Muted Permannently", Text(Tile("Frost")));
        assertEquals("Active.    Muted Until: " + muted.plusSeconds(600).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), Text(Tile("Damp")));
    }

    @Test
    public void newFormulaIsCompiledAndSavedAndItsTileAppears() throws Exception
    {
        Seed();
        OpenFormulas();
        _formulas.findViewById(R.id.floatButtonNew).performClick();
        FormulaSettingsActivity settings = next(_formulas, FormulaSettingsActivity.class);

        ((TextView) settings.findViewById(R.id.name)).setText("Too hot");
        settings.findViewById(R.id.buttonMuteTime).performClick();
        AlertDialog mute = ShadowAlertDialog.getLatestAlertDialog();
        // The 10-minute choice is stored as MuteSeconds 600, which is checked after the save.
        mute.findViewById(R.id.radioButton10Minutes).performClick();
        mute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddCondition(settings, _gauge, ">", "30");
        // txAnd inserts "&&" between the two conditions. The display uses controller and widget
        // names, while the saved block uses type_id names and gets outer brackets.
        settings.findViewById(R.id.txAnd).performClick();
        AddCondition(settings, _switch, "==", "1");
        assertEquals("THERMO - gauge > 30 && RELAY2 - switch == 1", Text(settings.findViewById(R.id.txFormula)));
        ((TextView) settings.findViewById(R.id.txNotificationMessage)).setText("Hall is hot");
        settings.findViewById(R.id.cbInApplication).performClick();
        settings.findViewById(R.id.txAddNewWork).performClick();
        AlertDialog work = ShadowAlertDialog.getLatestAlertDialog();
        Select(work.findViewById(R.id.spinnerWidgets), (FormulaFieldItem field) -> field.GetWidgetId() == _switch);
        ((TextView) work.findViewById(R.id.txValueToSet)).setText("0");
        work.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Save comes only after the compiler reports "Successful.".
        settings.findViewById(R.id.txCompile).performClick();
        waitForToast("Successful.");
        Save(settings);

        waitFor("the new tile", () -> Tile("Too hot") != null);
        assertEquals("Active", Text(Tile("Too hot")));
        // Index 0 holds because this user has no other formula.
        JSONObject saved = server.userTree(_user).getJSONArray("formulasDTO").getJSONObject(0);
        assertEquals("Too hot 600 true", saved.getString("name") + " " + saved.getLong("muteSeconds") + " " + saved.getBoolean("active"));
        assertEquals("(gauge_" + _gauge + " > 30 && switch_" + _switch + " == 1)", saved.getString("conditionsBlock"));
        // The work sets the switch to "0" and carries the switch's widget type 2.
        assertEquals("{\"Notification\":{\"Message\":\"Hall is hot\",\"Application\":true,\"Email\":false},\"Works\":[{\"ID\":" + _switch
                + ",\"Val\":\"0\",\"WidgetTypeId\":2}]}", saved.getString("worksJson"));
    }

    @Test
    public void formulaWithoutNameOrConditionIsRefusedAndABrokenOneDoesNotCompile() throws Exception
    {
        Seed();
        OpenFormulas();
        _formulas.findViewById(R.id.floatButtonNew).performClick();
        FormulaSettingsActivity settings = next(_formulas, FormulaSettingsActivity.class);
        ((TextView) settings.findViewById(R.id.txNotificationMessage)).setText("Hall is hot");
        settings.findViewById(R.id.cbInApplication).performClick();

        // The name is checked before the conditions: the first Save complains about the name, the
        // second about the missing conditions.
        settings.findViewById(R.id.txSave).performClick();
        assertEquals("Please enter formula name", toastText());
        ((TextView) settings.findViewById(R.id.name)).setText("Too hot");
        settings.findViewById(R.id.txSave).performClick();
        assertEquals("Please add one or more condition(s)", toastText());

        // A left bracket with no right one leaves the formula unbalanced, so it does not compile
        // and nothing reaches the server.
        settings.findViewById(R.id.txLeftBracket).performClick();
        AddCondition(settings, _gauge, ">", "30");
        settings.findViewById(R.id.txCompile).performClick();
        waitForToast("Compiler error. Correct formula syntax.");
        assertEquals(0, server.userTree(_user).getJSONArray("formulasDTO").length());
    }

    @Test
    public void editedFormulaIsSavedAndItsTileRenamed() throws Exception
    {
        Seed();
        long heat = SeedFormula("Heat", null, 300, true);
        OpenFormulas();

        Menu("Heat", R.id.action_edit);
        // The editor is built from the started intent rather than through next, so the test holds
        // its controller and can pause it mid-save.
        ActivityController<FormulaSettingsActivity> screen = Robolectric.buildActivity(FormulaSettingsActivity.class, shadowOf(_formulas).getNextStartedActivity()).setup();
        FormulaSettingsActivity settings = screen.get();
        // An existing formula's block is shown back with widget names and keeps its brackets.
        assertEquals("(THERMO - gauge > 30)", Text(settings.findViewById(R.id.txFormula)));
        ((TextView) settings.findViewById(R.id.name)).setText("Heat alarm");
        // The user leaves the screen while the save runs: it still ends and returns
        settings.findViewById(R.id.txSave).performClick();
        // Pausing right after Save must still let the save finish and return its result.
        screen.pause();
        waitFor("formula saved", settings::isFinishing);
        shadowOf(_formulas).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());

        waitFor("the tile renamed", () -> Tile("Heat alarm") != null);
        assertEquals("Heat alarm", Formula(heat).getString("name"));
        assertEquals("(gauge_" + _gauge + " > 30)", Formula(heat).getString("conditionsBlock"));
    }

    @Test
    public void muteAndActiveAreToggledFromTheTileMenu() throws Exception
    {
        Seed();
        long heat = SeedFormula("Heat", null, 300, true);
        OpenFormulas();

        // Each menu item toggles: a second mute clears dateMuted, and a second deactivate restores
        // active. Each wait checks both the server and the tile.
        Menu("Heat", R.id.action_mute);
        waitFor("muted", () -> !Formula(heat).isNull("dateMuted") && Text(Tile("Heat")).startsWith("Active.    Muted Until: "));
        Menu("Heat", R.id.action_mute);
        waitFor("unmuted", () -> Formula(heat).isNull("dateMuted") && Text(Tile("Heat")).equals("Active"));
        Menu("Heat", R.id.action_deactivate);
        waitFor("deactivated", () -> !Formula(heat).optBoolean("active") && Text(Tile("Heat")).equals("Inactice"));
        Menu("Heat", R.id.action_deactivate);
        waitFor("activated", () -> Formula(heat).optBoolean("active") && Text(Tile("Heat")).equals("Active"));
    }

    @Test
    public void deletedFormulaLeavesServerDatabaseAndList() throws Exception
    {
        Seed();
        long heat = SeedFormula("Heat", null, 300, true);
        OpenFormulas();

        Menu("Heat", R.id.action_delete);
        // Delete asks for confirmation first, and only the positive button removes the formula.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("tile removed", () -> Tile("Heat") == null);
        assertNull(Formula(heat));
        // The formula is gone both from the server's tree and from the app's own server lookup.
        assertNull(FormulaRow.GetByIdFromServer(app, heat));
    }

    @Test
    public void pushMessagesPostNotificationsAndUpdateWidgetValues() throws Exception
    {
        Seed();
        long heat = SeedFormula("Heat", null, 300, true);
        MainActivity main = Open(_gauge);

        // Tag 7 is no formula, so that notification gets no actions; a formula notification gets
        // "mute" as its first action. The app also creates its default channel.
        Notification door = Push("Controller notification", 7, "Door opened");
        assertEquals("Door opened", door.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(door.actions);
        Notification hot = Push("Formula notification", heat, "Hall is hot");
        assertEquals("Hall is hot", hot.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("mute", hot.actions[0].title.toString());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(app.getString(R.string.default_notification_channel_id)));

        Map<String, String> data = new HashMap<>();
        // A data message of type 1 sets a widget's value: the stored progress and the drawn arc
        // both become 27.5.
        data.put("NotificationType", "1");
        data.put("WidgetId", String.valueOf(_gauge));
        data.put("Value", "27.5");
        data.put("WidgetType", "1");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(null, data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27.5f, GaugeRow.GetByIdParent(app, _gauge).GetLastProgress(), 0f);
        assertEquals(27.5f, ((ArcProgress) Drawn(main, _gauge).findViewById(R.id.arc_progress)).getProgress(), 0f);

        // A notification part without a tag, or titled with no known type, leaves the data part
        // to be handled; a widget id that is no number changes nothing
        data.put("Value", "28");
        // A notification with a null tag, and one titled "Hello", still let the data part update
        // the value to 28 and then 29.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Formula notification", null, "Hall is hot"), data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(28f, GaugeRow.GetByIdParent(app, _gauge).GetLastProgress(), 0f);
        data.put("Value", "29");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Hello", "7", "Hall is hot"), data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(29f, GaugeRow.GetByIdParent(app, _gauge).GetLastProgress(), 0f);
        // A non-numeric WidgetId leaves the value at 29.
        data.put("WidgetId", "gauge");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(null, data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(29f, GaugeRow.GetByIdParent(app, _gauge).GetLastProgress(), 0f);
    }

    @Test
    public void eachNotificationsMuteActionMutesItsOwnFormula() throws Exception
    {
        Seed();
        long heat = SeedFormula("Heat", null, 300, true), frost = SeedFormula("Frost", null, 300, true);
        Open(_gauge);
        Notification hot = Push("Formula notification", heat, "Hall is hot");
        Notification cold = Push("Formula notification", frost, "Hall is cold");

        // Each mute action's intent holds its own formula, so sending Heat's mutes only Heat and
        // removes only Heat's notification; Frost's stays until its own action is sent.
        hot.actions[0].actionIntent.send();
        waitFor("Heat muted", () -> !Formula(heat).isNull("dateMuted"));
        assertTrue(Formula(frost).isNull("dateMuted"));
        assertNull(Notifications().getNotification((int) heat));
        assertNotNull(Notifications().getNotification((int) frost));

        cold.actions[0].actionIntent.send();
        waitFor("Frost muted", () -> !Formula(frost).isNull("dateMuted"));
        assertNull(Notifications().getNotification((int) frost));
    }
}
