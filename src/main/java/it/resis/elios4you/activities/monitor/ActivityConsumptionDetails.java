/*
 * Shows a live breakdown of household power use: house total, an "others" remainder, a relay, a
 * power reducer and up to four plug rows. All values are read from the "status" data collector's
 * data set. onCreate binds the views, wires popup menus for the power reducer, relay and plugs,
 * and starts a CountDownTimer that calls update about once a second and restarts itself when it
 * finishes. onResume and onPause raise or lower the remote device's update speed and start or
 * cancel that timer. update re-reads the data set and hands it to the per-item update methods.
 * Popup choices run AsyncTasks that send a device command off the UI thread or pick a settings
 * screen, show a progress dialog meanwhile and offer a retry if the work fails.
 */
package it.resis.elios4you.activities.monitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.PopUpDialogHelper;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerBoost;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerWeeklyScheduler;
import it.resis.elios4you.activities.powerreducer.PowerReducerContextPopUpDialogHelper;
import it.resis.elios4you.activities.redcap.ActivityPlugAutoSettings;
import it.resis.elios4you.activities.redcap.ActivityPlugSettings;
import it.resis.elios4you.activities.redcap.ActivityPlugWeeklyScheduler;
import it.resis.elios4you.activities.redcap.PlugContextPopUpDialogHelper;
import it.resis.elios4you.activities.relay.ActivityRelaySettingsAuto;
import it.resis.elios4you.activities.relay.ActivityRelayWeeklyScheduler;
import it.resis.elios4you.activities.relay.RelayContextPopUpDialogHelper;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.redcap.Plug;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.widget.EnergyListItem;

import java.net.ConnectException;

import org.json.JSONObject;

public class ActivityConsumptionDetails extends BaseActivity {

    /**
     * Fetched once in onCreate. setUpPlugItems reads its plug list from it, and click handlers and
     * tasks read its "demo_mode" key when they run. update fetches its own copy on each tick
     * instead.
     */
    private DataSet dataSet;

    private EnergyListItem itemPowerReducer;
    private EnergyListItem itemRelay;
    private EnergyListItem itemHouse;
    private EnergyListItem itemOthers;

    /**
     * Four fixed rows. Index i shows the plug at position i of the "plugs" array in "redcap_data",
     * and each row carries that plug's id and index as view tags.
     */
    private EnergyListItem[] plugItems;

    private EnergyListItem[] energyMeterItems;

    /**
     * Shared by the plug and power reducer tasks. The relay task keeps its own dialog in a field
     * of the same name.
     */
    private ProgressDialog progressDialog;
    private PowerReducerContextPopUpDialogHelper powerReducerDialogHelper;
    private PlugContextPopUpDialogHelper plugPopUpDialogHelper;
    private RelayContextPopUpDialogHelper relayDialogHelper;

    /**
     * Milliseconds, used both as the countdown length and the tick interval, so each countdown
     * covers one refresh cycle.
     */
    public static final int UPDATE_INTERVAL = 1000;

    /**
     * Icon tints passed to setIconTint for off and on states. The offline tint is used only for
     * plug rows that report offline.
     */
    public static final int ICON_TINT_OFF = 0xff808080;
    public static final int ICON_TINT_ON = 0xffffff00;
    public static final int ICON_TINT_OFFLINE = 0xffaa0000;

    public static final String TAG = "ActivityConsumptionList";

    /**
     * Read once from the global data set's "demoMode" key. The relay and power reducer handlers
     * instead check the status data set's "demo_mode" key when they run, and the plug task checks
     * a local setting.
     */
    private boolean demoMode;

    private static final boolean ENERGY_METER_ITEMS_VISIBLE = false;

    private CountDownTimer timerRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consumption_details);

        setStatusBarTitle(getText(R.string.activity_monitor_consumption_details));

        // dataSet must be set here, before setUpPlugItems, because that method parses its
        // "redcap_data" string.
        IDataSetCollector c = (IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status");
        dataSet = c.getDataSet();

        demoMode = GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode");

        itemHouse = (EnergyListItem) findViewById(R.id.itemHouse);

        itemOthers = (EnergyListItem) findViewById(R.id.itemOthers);
        // The others row is hidden in demo mode, but update still writes a value into it on every
        // tick.
        if (demoMode)
            itemOthers.setVisibility(View.GONE);

        // These bind itemPowerReducer and itemRelay, and update uses both, so they must run before
        // the first update call below.
        initializePowerReducer();
        initializeRelay();

        timerRefresh = new CountDownTimer(UPDATE_INTERVAL, UPDATE_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                update();
            }
            @Override
            public void onFinish() {
                // A CountDownTimer runs once. Starting it again from onFinish turns it into a
                // repeating one-second refresh until onPause cancels it.
                timerRefresh.start();
            }
        };

        setUpPlugItems();
        setUpEnergyMeterItems();

        // Fills every row at once, so the screen does not wait for the first timer tick.
        update();
        timerRefresh.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Lowers the device polling rate while the screen is not visible. A failure is only
            // printed, so the pause and the timer cancel still happen.
            DeviceManager.getRemoteDevice().setUpdateSpeed(DataCollector.UpdateSpeed.SLOW);
        } catch (Exception e) {
            e.printStackTrace();
        }

        timerRefresh.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restores fast polling while this screen is in front. A failure is printed and the
            // timer still restarts.
            DeviceManager.getRemoteDevice().setUpdateSpeed(DataCollector.UpdateSpeed.FAST);
        } catch (Exception e) {
            e.printStackTrace();
        }

        timerRefresh.start();
    }

    /**
     * Opens the energy monitor screen and finishes this one, so it does not stay on the back stack
     * behind it.
     */
    public void clickBack(View v) {
        Intent intent = new Intent(this, ActivityEnergyMonitor.class);
        startActivity(intent);
        finish();
    }

    private void update() {

        try {
            IDataSetCollector c = (IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status");
            // A fresh data set from the collector on each tick. This local variable shadows the
            // field of the same name for the rest of the method.
            DataSet dataSet = c.getDataSet();

            // Scaled by 1000 into the unit getFormattedPowerValue expects. For example, a stored
            // 2.5 becomes 2500 and prints as "2.50 kW".
            float consumedPower = dataSet.getFloat("consumedPower") * 1000;

            // "Others" is the house total minus all plugs and the power reducer. For example, 2500
            // - 800 - 0.5*1000 gives 1200, shown as "1200 W".
            float consumedOthers = consumedPower - dataSet.getInt("total_plugs_power") - (dataSet.getFloat("consumedPowerByPowerReducer") * 1000);
            // If the parts add up to more than the total the difference is negative. It is clamped
            // to 0 so the row never shows a negative value.
            if (consumedOthers < 0)
                consumedOthers = 0;

            itemHouse.setValue(getFormattedPowerValue(consumedPower));
            itemOthers.setValue(getFormattedPowerValue(consumedOthers));

            updateRelayItem(dataSet);

            updatePowerReducerItem(dataSet);

            updatePlugItems(dataSet);

            updateEnergyMeterItems(dataSet);

        } catch (Exception e) {
            // An exception in any step skips the remaining items for this tick only. The next tick
            // tries again with fresh data.
            e.printStackTrace();
        }
    }

    /**
     * Looks up three energy meter rows and hides each one that the layout actually provides.
     * Nothing in this screen makes them visible again.
     */
    private void setUpEnergyMeterItems() {
        try {
            energyMeterItems = new EnergyListItem[3];
            energyMeterItems[0] = (EnergyListItem) findViewById(R.id.itemEnergyMeter1);
            energyMeterItems[1] = (EnergyListItem) findViewById(R.id.itemEnergyMeter2);
            energyMeterItems[2] = (EnergyListItem) findViewById(R.id.itemEnergyMeter3);

            // the energy meter items are kept hidden
            for (EnergyListItem p : energyMeterItems) {
                // findViewById returns null when the layout has no view with that id, so such rows
                // are skipped.
                if (p != null) {
                    p.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEnergyMeterItems(DataSet dataSet) {
    }

    /**
     * Values of 1000 and above print in kW with two decimals, e.g. 1234.5 gives "1.23 kW". Lower
     * values print as whole watts, e.g. 999.6 is below the threshold and prints as "1000 W".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public static String getFormattedPowerValue(float value) {
        final String valueFormat = "%.2f";
        final String smallValueFormat = "%.0f";
        final String valueLargeMetric = "kW";
        final String valueSmallMetric = "W";
        String text;
        if (value >= 1000)
            text = String.format(valueFormat, value / 1000) + " " + valueLargeMetric;
        else
            text = String.format(smallValueFormat, value) + " " + valueSmallMetric;
        return text;
    }

    private void initializePowerReducer() {
        itemPowerReducer = (EnergyListItem) findViewById(R.id.itemPowerReducer);

        powerReducerDialogHelper = new PowerReducerContextPopUpDialogHelper();
        // A menu choice closes the popup and passes the chosen action code to
        // HandlePowerReducerContextMenuAction, which does the work off the UI thread.
        powerReducerDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener() {
            @Override
            public void OnDialogClick(int action) {
                powerReducerDialogHelper.dismiss();
                new HandlePowerReducerContextMenuAction().execute(action);
            }
        });

        itemPowerReducer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerReducerDialogHelper.show(ActivityConsumptionDetails.this, R.layout.dialog_power_reducer_context);
            }
        });
    }

    /**
     * Hides the row when the power reducer is disabled. Otherwise it works out the value text, the
     * state label, the tint and the timer icon from the boost and ssv fields, and then sets the
     * title, icon and value.
     */
    private void updatePowerReducerItem(DataSet dataSet) {
        String value;

        float consumedPowerByPowerReducer = dataSet.getFloat("consumedPowerByPowerReducer") * 1000;
        boolean powerReducerEnabled = dataSet.getBoolean("power_reducer_enabled");
        int ssv = dataSet.getInt("power_reducer_ssv");
        value = "";

        String stringValue = getFormattedPowerValue(consumedPowerByPowerReducer);

        if (!powerReducerEnabled) {
            itemPowerReducer.setVisibility(View.GONE);
        }
        else {
            // Only wireless reducers get a signal indicator, computed by RedCap.getSignalQuality
            // from the online flag and rssi.
            boolean isWireless = dataSet.getBoolean("power_reducer_is_wireless");
            if (isWireless) {
                boolean isOnline = dataSet.getBoolean("power_reducer_online");
                int rssi = dataSet.getInt("power_reducer_rssi");
                itemPowerReducer.setSignal(RedCap.getSignalQuality(isOnline, rssi));
            }

            int remainingRestore = dataSet.getInt("power_reducer_boost_remaining");
            // A boost remainder of 65535 with zero power is shown as off in manual mode. 0xffff is
            // also the value that menu action 0 sends through setPowerReducerBoostRaw.
            if (remainingRestore == 65535 && consumedPowerByPowerReducer == 0) {
                value = getString(R.string.power_reducer_state_off);
                itemPowerReducer.setIconTint(ICON_TINT_OFF);
                itemPowerReducer.setTimerVisible(false);
                itemPowerReducer.setState(getString(R.string.mode_manual).toUpperCase());
            } else {
                boolean boostActive = dataSet.getBoolean("power_reducer_boost_active");
                if (boostActive) {
                    value = stringValue + " (" + getString(R.string.power_reducer_state_boost) + ")";
                    itemPowerReducer.setIconTint(ICON_TINT_ON);
                    itemPowerReducer.setState(getString(R.string.mode_manual).toUpperCase());
                    itemPowerReducer.setTimerVisible(false);
                }
                else {
                    // Without an active boost, ssv picks the label: 0 is off, 1 is boost and 2 is
                    // auto. Any other ssv leaves value empty and keeps the previous tick's state
                    // and tint.
                    itemPowerReducer.setTimerVisible(true);
                    switch (ssv) {
                        case 0:
                            value = getString(R.string.power_reducer_state_off);
                            itemPowerReducer.setState(getString(R.string.power_reducer_state_off).toUpperCase());
                            itemPowerReducer.setIconTint(ICON_TINT_OFF);
                            break;
                        case 1:
                            value = stringValue;
                            itemPowerReducer.setState(getString(R.string.power_reducer_state_boost).toUpperCase());
                            if (consumedPowerByPowerReducer == 0)
                                itemPowerReducer.setIconTint(ICON_TINT_OFF);
                            else
                                itemPowerReducer.setIconTint(ICON_TINT_ON);
                            break;
                        case 2:
                            value = stringValue;
                            itemPowerReducer.setState(getString(R.string.power_reducer_state_auto).toUpperCase());
                            if (consumedPowerByPowerReducer == 0)
                                itemPowerReducer.setIconTint(ICON_TINT_OFF);
                            else
                                itemPowerReducer.setIconTint(ICON_TINT_ON);
                            break;
                    }
                }
            }

            // The load warning overrides whatever value the branches above chose and shows "--"
            // instead.
            boolean powerReducerLoadUnavailable = dataSet.getBoolean("power_reducer_load_warning");
            if (powerReducerLoadUnavailable)
                value = "--";

            // set the description if it is present, use the default one otherwise
            final String powerReducerLabel;
            String tmpLabel = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerDescription();
            if (tmpLabel != null)
                powerReducerLabel = tmpLabel;
            else
                powerReducerLabel = getString(R.string.activity_monitor_consumption_details_power_reducer);

            String powerReducerIcon = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerIcon();
            // The icon is looked up by the name "rc_item_" plus the stored key in res/raw.
            // getIdentifier returns 0 when no such resource exists.
            int powerReducerIconId = getResources().getIdentifier("rc_item_" + powerReducerIcon, "raw", getPackageName());
            itemPowerReducer.setIcon(powerReducerIconId);
            itemPowerReducer.setTitle(powerReducerLabel.toUpperCase());
            itemPowerReducer.setValue(value);

            // The row is made visible only after all its fields are set, so it never appears half
            // filled.
            itemPowerReducer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Holds the plug id, the row index and the menu action code, so a single object can be passed
     * to HandlePlugContextMenuAction and reused for a retry.
     */
    private class PlugAction {
        public int id;
        public int viewIndex;
        public int action;

        public PlugAction(int id, int viewIndex, int action) {
            this.id = id;
            this.viewIndex = viewIndex;
            this.action = action;
        }
    }

    /**
     * Hides all four plug rows, then tags one row per plug in the onCreate data set and attaches
     * the popup menu to the rows. If RedCap is disabled or has no plugs it returns early, and no
     * listeners are attached and plugPopUpDialogHelper stays null.
     */
    private void setUpPlugItems() {
        try {
            plugItems = new EnergyListItem[4];
            plugItems[0] = (EnergyListItem) findViewById(R.id.itemPlug1);
            plugItems[1] = (EnergyListItem) findViewById(R.id.itemPlug2);
            plugItems[2] = (EnergyListItem) findViewById(R.id.itemPlug3);
            plugItems[3] = (EnergyListItem) findViewById(R.id.itemPlug4);

            // initially show no plugs, will be populated later
            for (EnergyListItem p : plugItems) {
                if (p != null) {
                    p.setVisibility(View.GONE);
                }
            }

            // The plug list comes from the data set taken in onCreate. Plugs that appear later get
            // their tags from updatePlugItems when their rows are shown.
            JSONObject redPlugJSON = new JSONObject(dataSet.getString("redcap_data"));

            boolean redCapEnabled = redPlugJSON.getBoolean("enabled");
            if (!redCapEnabled || redPlugJSON.getJSONArray("plugs").length() == 0) {
                for (EnergyListItem plugItem : plugItems)
                    plugItem.setVisibility(View.GONE);
                return;
            }

            // tag each plug item with its plug id and view index
            for (int i=0; i<redPlugJSON.getJSONArray("plugs").length(); i++) {
                JSONObject plugJSON = redPlugJSON.getJSONArray("plugs").getJSONObject(i);
                int id = plugJSON.getInt("id");

                plugItems[i].setTag(R.integer.tag_id, id);
                plugItems[i].setTag(R.integer.tag_index, i);
            }

            plugPopUpDialogHelper = new PlugContextPopUpDialogHelper();
            // A choice closes the popup and runs the plug task with the plug id and row index that
            // were set on the helper when it was opened.
            plugPopUpDialogHelper.setOnDialogClickListener(new PlugContextPopUpDialogHelper.OnPlugDialogClickListener() {
                @Override
                public void OnPlugDialogClick(int id, int viewIndex, int action) {
                    plugPopUpDialogHelper.dismiss();
                    new HandlePlugContextMenuAction().execute(new PlugAction(id, viewIndex, action));
                }
            });

            // Listeners go on all four rows. Rows past the plug count stay hidden, and so cannot be
            // clicked, until updatePlugItems tags and shows them.
            for (EnergyListItem plugItem : plugItems) {
                plugItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the clicked row's tags into the helper before showing it, so the
                        // dialog callback knows which plug and which row it is for.
                        plugPopUpDialogHelper.id = (int)v.getTag(R.integer.tag_id);
                        plugPopUpDialogHelper.viewIndex = (int)v.getTag(R.integer.tag_index);
                        plugPopUpDialogHelper.show(ActivityConsumptionDetails.this, R.layout.dialog_plug_context);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one plug menu action. Command actions are sent on a background thread, and settings
     * actions only record which screen to open; that screen is started in onPostExecute on the UI
     * thread.
     */
    private class HandlePlugContextMenuAction extends AsyncTask<PlugAction, Void, Boolean> {
        private PlugAction action;
        private Class<?> intentClass;

        @Override
        protected void onPreExecute() {
            // Uses the shared activity field, so onPostExecute can cancel the same dialog.
            progressDialog = ProgressDialog.show(ActivityConsumptionDetails.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_wait),
                    true);
        }

        @Override
        protected Boolean doInBackground(PlugAction... params) {
            try {
                action = params[0];
                // In demo mode nothing is sent to the device. Actions 0 and 1 write the plug state
                // straight into the status data set, actions 4 to 6 pick a screen, and other codes
                // do nothing.
                if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
                    IDataSetCollector c = (IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status");
                    DataSet dataSet = c.getDataSet();
                    switch (action.action) {
                        case 0:
                            dataSet.addProperty("redcap_plug" + String.valueOf(action.id) + "_state", 0);
                            break;
                        case 1:
                            dataSet.addProperty("redcap_plug" + String.valueOf(action.id) + "_state", 1);
                            break;
                        case 4:
                            intentClass = ActivityPlugAutoSettings.class;
                            break;
                        case 5:
                            intentClass = ActivityPlugWeeklyScheduler.class;
                            break;
                        case 6:
                            intentClass = ActivityPlugSettings.class;
                            break;
                    }
                }
                else {
                    // Outside demo mode, RedCap wraps the remote device and getPlug picks the plug
                    // by its device id, not its row index.
                    RedCap rc = new RedCap(DeviceManager.getRemoteDevice());
                    Plug p = rc.getPlug(action.id);
                    // actions 0-3 are sent to the plug as commands, the others open a settings screen
                    switch (action.action) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            p.setCommand(action.action);
                            break;
                        case 4:
                            intentClass = ActivityPlugAutoSettings.class;
                            break;
                        case 5:
                            intentClass = ActivityPlugWeeklyScheduler.class;
                            break;
                        case 6:
                            intentClass = ActivityPlugSettings.class;
                            break;
                    }
                }
                // Unrecognised action codes also end up here, so they count as success with no
                // screen to open.
                return true;
            } catch (Exception e) {
                // Any failure, including one from the plug command, reports false, and
                // onPostExecute then offers a retry.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // hide the progress dialog in any case
            progressDialog.cancel();

            if (!result) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityConsumptionDetails.this);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A finished AsyncTask cannot be executed again, so a retry runs a new
                        // task with the same PlugAction.
                        new HandlePlugContextMenuAction().execute(action);
                    }
                });
                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
                alertDialog.show();

            } else {

                    // show the updating icon for the selected plug
                    switch (action.action) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // The row shows an updating indicator until the next updatePlugItems
                            // call clears it. In demo mode the method returns here, and for these
                            // actions no screen was chosen anyway.
                            if (!dataSet.getBoolean("demo_mode")) {
                                plugItems[action.viewIndex].setUpdating(true);
                            }
                            else
                                return;
                            break;
                    }

                    if (relayDialogHelper != null)
                        relayDialogHelper.dismiss();

                    // intentClass is set only for actions 4 to 6. The "plug_id" extra carries the
                    // plug's device id to the opened screen.
                    if (intentClass != null) {
                        Intent intent = new Intent(ActivityConsumptionDetails.this, intentClass);
                        intent.putExtra("plug_id", action.id);
                        startActivity(intent);
                    }

            }
        }
    }

    /**
     * Runs on every tick. It re-tags and refills one row per plug from "redcap_data" and hides all
     * rows when RedCap is disabled or lists no plugs. Each step of a plug row can overwrite an
     * earlier one: state, then mode, then the offline check.
     */
    private void updatePlugItems(DataSet dataSet) {
        try {
            JSONObject redPlugJSON = new JSONObject(dataSet.getString("redcap_data"));

            boolean redCapEnabled = redPlugJSON.getBoolean("enabled");
            if (!redCapEnabled || redPlugJSON.getJSONArray("plugs").length() == 0) {
                for (EnergyListItem plugItem : plugItems)
                    plugItem.setVisibility(View.GONE);
                return;
            }

            for (int i=0; i<redPlugJSON.getJSONArray("plugs").length(); i++) {
                JSONObject plugJSON = redPlugJSON.getJSONArray("plugs").getJSONObject(i);
                int id = plugJSON.getInt("id");
                int state = plugJSON.getInt("state");
                int mode = plugJSON.getInt("mode");
                int power = plugJSON.getInt("power");
                boolean online = plugJSON.getBoolean("online");
                int timerMode = plugJSON.getInt("schedulerMode");
                int rssi = plugJSON.getInt("rssi");

                EnergyListItem item = plugItems[i];
                item.setTag(R.integer.tag_id, id);
                item.setTag(R.integer.tag_index, i);
                item.setTitle(plugJSON.getString("label"));
                String iconKey = Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(id);
                int iconId = getResources().getIdentifier("rc_item_" + iconKey, "raw", getPackageName());
                item.setIcon(iconId);
                item.setSignal(RedCap.getSignalQuality(online, rssi));
                // State 0 shows the off text. Any other state shows the plug's own power reading,
                // e.g. 1500 becomes "1.50 kW".
                if (state == 0) {
                    item.setIconTint(ICON_TINT_OFF);
                    item.setValue(getString(R.string.state_off));
                }
                else {
                    item.setIconTint(ICON_TINT_ON);
                    item.setValue(getFormattedPowerValue(power));
                }

                // Mode 0 is manual and mode 1 is auto. Mode 2 shows the timer icon and takes its
                // label from schedulerMode, where 0 or 1 means manual and 2 means auto.
                switch (mode) {
                    case 0:
                        item.setTimerVisible(false);
                        item.setState(getString(R.string.mode_manual).toUpperCase());
                        break;
                    case 1:
                        item.setTimerVisible(false);
                        item.setState(getString(R.string.mode_auto).toUpperCase());
                        break;
                    case 2:
                        item.setTimerVisible(true);
                        switch (timerMode) {
                            case 0:
                            case 1:
                                item.setState(getString(R.string.mode_manual).toUpperCase());
                                break;
                            case 2:
                                item.setState(getString(R.string.mode_auto).toUpperCase());
                                break;
                        }
                        break;

                }

                // Offline overrides the state label, the tint and the value set above, whatever
                // the plug reported.
                if (!online) {
                    item.setState(getString(R.string.offline).toUpperCase());
                    item.setIconTint(ICON_TINT_OFFLINE);
                    item.setValue("");
                }

                item.setVisibility(View.VISIBLE);
                // Clears the updating indicator that onPostExecute set after a command, so fresh
                // data ends the waiting state.
                item.setUpdating(false);
            }

            // In demo mode the second row is overwritten on every tick with a fixed meter entry
            // showing getFormattedPowerValue(560), i.e. "560 W".
            if (demoMode) {
                plugItems[1].setIcon(R.raw.rc_ta_measure);
                plugItems[1].setValue(getFormattedPowerValue(560));
                plugItems[1].setTitle("Meter");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the relay row and its popup. A tap opens the popup, and the popup's choice either
     * sends a switch command through a task or opens a settings screen directly.
     */
    private void initializeRelay() {
        itemRelay = (EnergyListItem)findViewById(R.id.itemRelay);

        relayDialogHelper = new RelayContextPopUpDialogHelper(this);
        relayDialogHelper.setOnDialogClickListener(new RelayContextPopUpDialogHelper.OnDialogClickListener() {
            @Override
            public void OnDialogClick(int action) {
                relayDialogHelper.dismiss();
                Intent intent;
                // Codes 0 to 3 are passed to relaySwitchTo through the task and are skipped
                // entirely in demo mode. Codes 4 and 5 open settings screens, and 6 opens the icon
                // picker with "item" set to "relay".
                switch (action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (!dataSet.getBoolean("demo_mode"))
                            new HandleRelayContextMenuActionTask().execute(action);
                        break;
                    case 4:
                        startActivity(new Intent(ActivityConsumptionDetails.this, ActivityRelaySettingsAuto.class));
                        break;
                    case 5:
                        startActivity(new Intent(ActivityConsumptionDetails.this, ActivityRelayWeeklyScheduler.class));
                        break;
                    case 6:
                        intent = new Intent(ActivityConsumptionDetails.this, ActivityItemIcon.class);
                        intent.putExtra("item", "relay");
                        startActivity(intent);
                        break;
                }
            }
        });

        itemRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The demo flag is read when tapped, so the popup reflects the current data set.
                relayDialogHelper.show(dataSet.getBoolean("demo_mode"));
            }
        });
    }

    /**
     * Sets the tint and on/off value from relay_state, then the label from relay_mode. In
     * scheduled mode 2, relay_ssv picks the label and overrides the tint chosen from the state.
     */
    private void updateRelayItem(DataSet dataSet) {
        int state = dataSet.getInt("relay_state");
        int mode = dataSet.getInt("relay_mode");
        int ssv = dataSet.getInt("relay_ssv");

        int iconTint;
        String state_description;

        switch (state) {
            case 0:
                iconTint = ICON_TINT_OFF;
                itemRelay.setIconTint(iconTint);
                itemRelay.setValue(getString(R.string.state_off));
                break;
            default:
                iconTint = ICON_TINT_ON;
                itemRelay.setIconTint(iconTint);
                itemRelay.setValue(getString(R.string.state_on));
        }

        // Mode values other than 0, 1 and 2 leave the label from the previous tick in place.
        switch (mode) {
            case 0:
                state_description = getString(R.string.mode_manual).toUpperCase();
                itemRelay.setState(state_description);
                break;
            case 1:
                state_description = getString(R.string.mode_auto).toUpperCase();
                itemRelay.setState(state_description);
                break;
            case 2:
                itemRelay.setTimerVisible(true);
                switch (ssv) {
                    case 0:
                        state_description = getString(R.string.mode_manual).toUpperCase();
                        itemRelay.setState(state_description);
                        itemRelay.setIconTint(ICON_TINT_OFF);
                        break;
                    case 1:
                        state_description = getString(R.string.mode_manual).toUpperCase();
                        itemRelay.setState(state_description);
                        itemRelay.setIconTint(ICON_TINT_ON);
                        break;
                    case 2:
                        state_description = getString(R.string.mode_auto).toUpperCase();
                        itemRelay.setState(state_description);
                        itemRelay.setIconTint(ICON_TINT_ON);
                        break;
                }
                break;
        }

        // set the description if it is present, use the default one otherwise
        final String relayLabel;
        String tmpLabel = Elios4youApplication.getInstance().getLocalSettings().getRelayDescription();
        if (tmpLabel != null)
            relayLabel = tmpLabel;
        else
            relayLabel = getString(R.string.activity_monitor_consumption_details_relay_switch);

        itemRelay.setTitle(relayLabel.toUpperCase());
        String iconIdString = Elios4youApplication.getInstance().getLocalSettings().getRelayIcon();
        int relayIcon = getResources().getIdentifier("rc_item_" + iconIdString, "raw", getPackageName());

        // In demo mode a fixed switch icon is used and the timer icon is not reset here. Otherwise
        // timer visibility follows mode 2 on every tick.
        if (demoMode)
            itemRelay.setIcon(R.raw.rc_item_switch);
        else {
            itemRelay.setIcon(relayIcon);
            itemRelay.setTimerVisible(mode == 2);
        }
    }

    /**
     * Sends one relay switch command off the UI thread and offers a retry if the connection fails.
     */
    private class HandleRelayContextMenuActionTask extends AsyncTask<Integer, Void, Boolean> {
        private int action;
        /**
         * A per-task dialog, separate from the activity's shared progressDialog field.
         */
        private ProgressDialog progressDialog;
        private AlertDialog.Builder alertDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ActivityConsumptionDetails.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_wait),
                    true);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            action = params[0];
            CommandHelper c = DeviceManager.getRemoteDevice().getCommandHelper();
            boolean result;
            try {
                // The menu's action code 0 to 3 is passed straight through as the relay target.
                // Only a ConnectException is turned into a failed result.
                c.relaySwitchTo(action);
                result = true;
            } catch (ConnectException e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            if (!result) {
                alertDialog = new AlertDialog.Builder(ActivityConsumptionDetails.this);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new task is needed for a retry because an AsyncTask instance runs only
                        // once.
                        new HandleRelayContextMenuActionTask().execute(action);
                    }
                });
                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
                alertDialog.show();
            } else {
                relayDialogHelper.dismiss();
            }
        }
    }

    /**
     * Handles a power reducer menu choice: either it sends a boost command to the device, or it
     * builds an Intent for a settings screen that onPostExecute starts on the UI thread.
     */
    private class HandlePowerReducerContextMenuAction extends AsyncTask<Integer, Void, Boolean> {

        private int action;
        private Intent intent = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The popup is dismissed again here, so it is closed no matter how the task was
            // started, including by a retry.
            powerReducerDialogHelper.dismiss();
            progressDialog = ProgressDialog.show(ActivityConsumptionDetails.this, getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_wait), true);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            action = params[0];
            // Cleared on each run, so a retry never reopens a screen from an earlier run.
            intent = null;
            boolean result;
            try {
                switch (action) {
                    // Action 0 sends 0xffff and 0, the same 65535 remainder that
                    // updatePowerReducerItem shows as off. In demo mode it returns success without
                    // contacting the device.
                    case 0:
                        if (dataSet.getBoolean("demo_mode"))
                            return true;
                        DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoostRaw(0xffff, 0);
                        break;
                    case 2:
                        intent = new Intent(ActivityConsumptionDetails.this, ActivityPowerReducerBoost.class);
                        break;
                    case 3:
                        // Action 3 sends 1 and 0 as the raw boost values and is also skipped in
                        // demo mode. Codes with no case here, such as 1 or 5, do nothing and still
                        // succeed.
                        if (dataSet.getBoolean("demo_mode"))
                            return true;
                        DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoostRaw(1, 0);
                        break;
                    case 4:
                        intent = new Intent(ActivityConsumptionDetails.this, ActivityPowerReducerWeeklyScheduler.class);
                        break;
                    case 6:
                        intent = new Intent(ActivityConsumptionDetails.this, ActivityPowerReducerConfiguration.class);
                        break;
                    case 7:
                        intent = new Intent(ActivityConsumptionDetails.this, ActivityItemIcon.class);
                        intent.putExtra("item", "power_reducer");
                        break;
                }
                result = true;
            } catch (ConnectException e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            if (result) {
                if (intent != null) {
                    // The screen is started only after the progress dialog is closed and only when
                    // the background work succeeded.
                    startActivity(new Intent(intent));
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityConsumptionDetails.this);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry runs a new task with the same action code, which repeats
                        // either the command or the screen choice.
                        new HandlePowerReducerContextMenuAction().execute(action);
                    }
                });
                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
                alertDialog.show();
            }
        }
    }


}
