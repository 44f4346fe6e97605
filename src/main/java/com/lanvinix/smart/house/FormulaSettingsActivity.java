/*
 * Edits one formula passed in the "formula" extra across three tabbed pages, then checks it and
 * packs it into a copy ready to compile or save. The compile and save buttons both call
 * ComposeObject. It validates a clone and writes the fields, conditions and works into it as JSON,
 * returning null after a toast when input is incomplete. Local broadcasts drive the end of a save:
 * a saved event stores the server id and finishes the screen with it as the result, and a cancel
 * event closes the spinner.
 */
package com.lanvinix.smart.house;

import Fragments.Formulas.FormulaFragmentsCustomAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import essentials.DB.DBRows.FormulaRow;
import essentials.Formulas.FormulaConditionItem;
import essentials.Formulas.FormulaFieldItem;
import essentials.Formulas.FormulaNotificationItem;
import essentials.Formulas.FormulaWorkItem;
import essentials.HelperClasses.CustomToast;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.CompileFormulaAsync;
import essentials.HttpMethtods.SaveFormulaAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormulaSettingsActivity extends AppCompatActivity
{
    /**
     * The formula being edited; the pager adapter receives this same object, while ComposeObject
     * only changes a clone of it.
     */
    private FormulaRow _editingFormula;

    private FormulaSettingsActivity _instance;

    private LinearLayout _layoutTabPager;
    private TabLayout _tabLayout;
    private ViewPager _viewPager;
    private FormulaFragmentsCustomAdapter _pagerAdapter;

    private TextView _txCompile;
    private TextView _txSave;

    /**
     * Created only when a save starts, so it stays null until then and CancelLoading checks for
     * that.
     */
    private Loading _loading;

    /**
     * Stores the id carried in the event, reading 0 when it is absent, then closes the screen so
     * the caller receives that id.
     */
    private BroadcastReceiver _formulaSavedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            _editingFormula.SetIdFromServer(intent.getLongExtra("id", 0));
            FinishActivity();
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
        setContentView(R.layout.activity_formula_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.formula_settings);

        _editingFormula = getIntent().getParcelableExtra("formula");
        // Conditions and works are parsed from their JSON before the adapter is given the formula,
        // so the pages start from the parsed lists.
        _editingFormula.ParseConditionsJson(this);
        _editingFormula.ParseWorksJson(this);

        _instance = this;

        _layoutTabPager = (LinearLayout) findViewById(R.id.layoutTabPager);
        _tabLayout = (TabLayout) _layoutTabPager.findViewById(R.id.tabLayout);
        _viewPager = (ViewPager) _layoutTabPager.findViewById(R.id.viewPager);
        _pagerAdapter = new FormulaFragmentsCustomAdapter(getSupportFragmentManager(), _editingFormula);
        _txCompile = (TextView) findViewById(R.id.txCompile);
        _txSave = (TextView) findViewById(R.id.txSave);

        // Colours are turned into "#" plus hex text so Color.parseColor can read them back; an
        // opaque colour such as 0xFF336699 gives "#ff336699".
        String txColTab = "#" + Integer.toHexString(ContextCompat.getColor(_instance, R.color.tabActiveText));
        String txColNotActive = "#" + Integer.toHexString(ContextCompat.getColor(_instance, R.color.tabNotActiveText));

        _viewPager.setAdapter(_pagerAdapter);
        // A limit of 3 keeps pages on either side of the current one alive, so the three pages are
        // not rebuilt when switching tabs.
        _viewPager.setOffscreenPageLimit(3);
        _tabLayout.setupWithViewPager(_viewPager);
        _tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(_instance, R.color.tabActiveText));
        _tabLayout.setTabTextColors(Color.parseColor(txColNotActive), Color.parseColor(txColTab));
        // Titles are set after setupWithViewPager, which creates the tabs from the adapter; the
        // adapter must supply at least three pages or getTabAt gives null here.
        _tabLayout.getTabAt(0).setText("Main");
        _tabLayout.getTabAt(1).setText("If Block");
        _tabLayout.getTabAt(2).setText("Work Block");

        _tabLayout.setTabMode(TabLayout.MODE_FIXED);

        _txCompile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A null result means a toast has already told the user what is missing, so
                // nothing is sent.
                FormulaRow local = ComposeObject();
                if (local != null){
                    CompileFormulaAsync compileFormulaAsync = new CompileFormulaAsync(_instance);
                    compileFormulaAsync.execute(local);
                }
            }
        });

        _txSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FormulaRow local = ComposeObject();
                if (local != null){
                    // The spinner is closed by the cancel-loading broadcast, which also follows
                    // the saved broadcast that finishes the activity.
                    _loading = new Loading();
                    _loading.ShowLoading(_instance, "Saving formula..");
                    SaveFormulaAsync saveFormulaAsync = new SaveFormulaAsync(_instance);
                    saveFormulaAsync.execute(local);
                }
            }
        });

        try {
            // The receivers live until onDestroy, so a save that ends while the screen is paused
            // still closes the spinner and returns the new id.
            LocalBroadcastManager.getInstance(this).registerReceiver(_formulaSavedReceiver,
                    new IntentFilter("formula-saved-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver,
                    new IntentFilter("cancel-loading-events"));
        }
        catch (Exception e){

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any action bar item, including up, closes the screen without setting a result.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_formulaSavedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        }
        catch (Exception e){

        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back sets the result with the current id before the default back handling closes the
        // screen.
        FinishActivity();
        super.onBackPressed();
    }

    /**
     * Builds a filled copy of the formula for sending, or returns null. Checks run in order and
     * stop at the first failure: a name, at least one condition, works or a notification message,
     * and a destination when a message is set. Any exception also yields null, without a toast.
     */
    public FormulaRow ComposeObject()
    {
        try
        {
            // Working on a clone leaves the edited formula untouched when a check fails or when
            // the JSON is filled in.
            FormulaRow formulaRow = _editingFormula.Clone();

            // Check main info
            if (formulaRow.GetName().equals("")){
                CustomToast.MakeInfoToast(_instance, "Please enter formula name").show();
                return null;
            }

            List<FormulaConditionItem> conditions = formulaRow.GetConditionsList();

            if (conditions.size() == 0){
                CustomToast.MakeInfoToast(_instance, "Please add one or more condition(s)").show();
                return null;
            }

            List<FormulaWorkItem> works = formulaRow.GetWorksList();
            FormulaNotificationItem notification = formulaRow.GetNotification();

            // The formula must do something: an empty work list is allowed only when the
            // notification has a message.
            if (works.size() == 0 && notification.GetMessage().equals(""))
            {
                CustomToast.MakeInfoToast(_instance, "Please add notification message, work(s) or both").show();
                return null;
            }

            if (!notification.GetMessage().equals("") && !notification.GetApplication() && !notification.GetEmail()){
                CustomToast.MakeInfoToast(_instance, "Please check one or more message destination").show();
                return null;
            }
            // Fill json object
            String conditionsBlock = formulaRow.GetConditionsBlock();

            JSONArray conditionFieldItems = new JSONArray();
            JSONArray arrConditions = new JSONArray();
            List<FormulaFieldItem> currentFieldItems = new ArrayList<>();

            // Each condition whose display name appears in the block has its name replaced there
            // by its code name; conditions not named in the block are left out of the JSON. Fields
            // are kept once per widget id, so two conditions on widget 5 add one field entry and
            // two condition entries.
            for (FormulaConditionItem conditionItem : conditions)
            {
                // Check for item in conditions block
                if (conditionsBlock.contains(conditionItem.GetConditionDisplayName())){
                    conditionsBlock = conditionsBlock.replace(conditionItem.GetConditionDisplayName(), conditionItem.GetConditionCodeName());
                    FormulaFieldItem fieldItem = null;
                    for (FormulaFieldItem item :currentFieldItems){
                        if (item.GetWidgetId() == conditionItem.GetField().GetWidgetId()) {
                            fieldItem = item;
                            break;
                        }
                    }
                    if (fieldItem == null){
                        // Field item doesnt exists
                        currentFieldItems.add(conditionItem.GetField());
                        conditionFieldItems.put(conditionItem.GetField().GetJsonObject());
                    }
                    arrConditions.put(conditionItem.GetJsonObject());
                }
            }

            // The block is wrapped in parentheses unless it both starts with "(" and ends with
            // ")": "c1 AND c2" becomes "(c1 AND c2)", while "(c1) OR (c2)" is left as it is.
            conditionsBlock = conditionsBlock.trim();
            if (!conditionsBlock.startsWith("(") || !conditionsBlock.endsWith(")")){
                conditionsBlock = "(" + conditionsBlock + ")";
            }

            // DataBase fields to be added from items

            String conditionFieldsJson = conditionFieldItems.toString();
            String conditionsJson = arrConditions.toString();

            JSONArray works_array = new JSONArray();

            for (FormulaWorkItem workItem : works){
                works_array.put(workItem.GetJsonObject());
            }

            // The notification and the work list are packed into one object under "Notification"
            // and "Works", and that object becomes the works JSON.
            JSONObject reactionObject = new JSONObject();
            reactionObject.put("Notification", notification.GetJsonObject());
            reactionObject.put("Works", works_array);
            String worksJson = reactionObject.toString();

            // The user id comes from shared preferences when the copy is composed, not from the
            // incoming formula.
            formulaRow.SetUserId(SharedPreferenceProperties.GetUserId(_instance));
            formulaRow.SetConditionFieldsJson(conditionFieldsJson);
            formulaRow.SetConditionsJson(conditionsJson);
            formulaRow.SetConditionsBlock(conditionsBlock);
            formulaRow.SetWorksJson(worksJson);

            return formulaRow;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Closes the spinner if a save has started; failures while closing it are ignored.
     */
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
     * Returns the formula's current server id under "id" with RESULT_OK; the list screen reads
     * that key to redraw the row.
     */
    private void FinishActivity(){
        Intent retIntent = new Intent();
        retIntent.putExtra("id", _editingFormula.GetIdFromServer());
        setResult(RESULT_OK, retIntent);
        finish();
    }
}
