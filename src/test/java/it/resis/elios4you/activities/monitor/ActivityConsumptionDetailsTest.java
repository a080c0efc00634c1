/*
 * Drives the consumption details screen against the DeviceStandIn created by the TestDevice rule.
 * The tests check the values and states its rows show, what the row menus write to the device,
 * which screens those menus open, and how demo mode changes the screen. Before the activity is
 * built, each test waits through TestDevice.status for the status collector to hold the expected
 * consumed power. After a test changes the device's measures, refreshWhen waits for the collector
 * to read the change and then advances the main looper so the rows redraw. Menu entries are found
 * by their action number, used as the view tag.
 */
package it.resis.elios4you.activities.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import device.DeviceStandIn;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.TestDevice;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.redcap.ActivityPlugWeeklyScheduler;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityConsumptionDetailsTest {

	@Rule
	public TestDevice testDevice = new TestDevice();

	private DeviceStandIn standIn;
	private ActivityConsumptionDetails activity;

	@Before
	public void setUp() throws Exception {
		standIn = testDevice.standIn;
	}

	private void open() throws Exception {
		// The screen is built only once the collector holds the device's own consumedPower, so its
		// rows start from collected values.
		TestDevice.status("consumedPower", standIn.measures.get("consumedPower"));
		activity = Robolectric.buildActivity(ActivityConsumptionDetails.class).setup().get();
	}

	/** Waits for the collector to read the measure, then lets the screen refresh. */
	private void refreshWhen(String measure, String value) throws Exception {
		TestDevice.status(measure, value);
		// Advancing the main looper by 1100 ms runs any work posted to it within that time, so the
		// rows can redraw from the newly collected data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private View row(int id) {
		return activity.findViewById(id);
	}

	private String text(int rowId, int textId) {
		return ((TextView) row(rowId).findViewById(textId)).getText().toString();
	}

	private void menu(int rowId, int action) {
		row(rowId).performClick();
		// Clicking a row opens its menu dialog, and the entry is found by its action number as a
		// string. Idling afterwards lets the click's main-thread work finish before the test
		// asserts.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(String.valueOf(action)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsShowTheDevicesMeasures() throws Exception {
		open();
		assertEquals("1.25 kW", text(R.id.itemHouse, R.id.textViewValue));
		// 1250 W less 900 W of plugs and 500 W of the power reducer is clamped at 0
		assertEquals("0 W", text(R.id.itemOthers, R.id.textViewValue));
		assertEquals("Off", text(R.id.itemRelay, R.id.textViewValue));
		assertEquals("MANUAL", text(R.id.itemRelay, R.id.textViewState));
		assertEquals("500 W", text(R.id.itemPowerReducer, R.id.textViewValue));
		assertEquals("AUTO", text(R.id.itemPowerReducer, R.id.textViewState));
		assertEquals("Washing machine", text(R.id.itemPlug1, R.id.textViewTitle));
		assertEquals("300 W", text(R.id.itemPlug1, R.id.textViewValue));
		assertEquals("AUTO", text(R.id.itemPlug2, R.id.textViewState));
		assertEquals(View.GONE, row(R.id.itemPlug3).getVisibility());

		// Waiting on consumedPower alone is enough here, because TestDevice.status also waits one
		// more whole poll, which reads the other two changed measures. Others then becomes 2500 W
		// less 900 W of plugs and 500 W of the power reducer, which is 1100 W and shows as 1.10
		// kW.
		standIn.measures.put("consumedPower", "2.5");
		standIn.measures.put("power_reducer_boost_active", "1");
		standIn.measures.put("redcap_plug2_online", "0");
		refreshWhen("consumedPower", "2.5");
		assertEquals("1.10 kW", text(R.id.itemOthers, R.id.textViewValue));
		assertEquals("500 W (Boost)", text(R.id.itemPowerReducer, R.id.textViewValue));
		assertEquals("OFFLINE", text(R.id.itemPlug2, R.id.textViewState));
		assertEquals("", text(R.id.itemPlug2, R.id.textViewValue));

		standIn.measures.put("power_reducer_load_warning", "1");
		refreshWhen("power_reducer_load_warning", "1");
		// With boost still active, the load warning replaces the power reducer's value with --.
		assertEquals("--", text(R.id.itemPowerReducer, R.id.textViewValue));
	}

	@Test
	public void relayAndPlugMenusSwitchTheDevice() throws Exception {
		open();
		// Action 1 writes relay_state 1 to the device at once. Action 2 changes relay_mode, and
		// the row shows On and AUTO only after the collector has read that change.
		menu(R.id.itemRelay, 1);
		assertEquals("1", standIn.measures.get("relay_state"));
		menu(R.id.itemRelay, 2);
		refreshWhen("relay_mode", "1");
		assertEquals("On", text(R.id.itemRelay, R.id.textViewValue));
		assertEquals("AUTO", text(R.id.itemRelay, R.id.textViewState));

		menu(R.id.itemPlug1, 0);
		assertEquals("0", standIn.measures.get("redcap_plug1_state"));
		// Right after the plug write, the row shows its progress bar. The bar is hidden again once
		// the collector reports the new state.
		assertEquals(View.VISIBLE, row(R.id.itemPlug1).findViewById(R.id.progressBarUpdating).getVisibility());
		refreshWhen("redcap_plug1_state", "0");
		assertEquals("Off", text(R.id.itemPlug1, R.id.textViewValue));
		assertEquals(View.GONE, row(R.id.itemPlug1).findViewById(R.id.progressBarUpdating).getVisibility());

		// a plug that the device reports after the screen opened
		standIn.addPlug(3, "Oven", 1, 0, 200, true);
		// Plug 3 is hidden when the screen opens. Once its label has been collected, the row's
		// menu writes to the new plug.
		refreshWhen("redcap_plug3_label", "Oven");
		menu(R.id.itemPlug3, 0);
		assertEquals("0", standIn.measures.get("redcap_plug3_state"));
	}

	@Test
	public void powerReducerOffSendsTheManualOffCommand() throws Exception {
		open();
		menu(R.id.itemPowerReducer, 0);
		// Action 0 makes the device hold 65535 as power_reducer_boost_remaining, and the row then
		// reads Off in MANUAL. Action 3 sets the same measure to 0.
		assertEquals("65535", standIn.measures.get("power_reducer_boost_remaining"));
		refreshWhen("power_reducer_boost_remaining", "65535");
		assertEquals("Off", text(R.id.itemPowerReducer, R.id.textViewValue));
		assertEquals("MANUAL", text(R.id.itemPowerReducer, R.id.textViewState));

		menu(R.id.itemPowerReducer, 3);
		assertEquals("0", standIn.measures.get("power_reducer_boost_remaining"));
	}

	@Test
	public void menuEntriesOpenTheirScreensAndBackOpensTheMonitor() throws Exception {
		open();
		// Action 7 opens the icon picker with item power_reducer. Clicking list position 2 stores
		// switch as the icon and finishes the picker.
		menu(R.id.itemPowerReducer, 7);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityItemIcon.class.getName(), intent.getComponent().getClassName());
		assertEquals("power_reducer", intent.getStringExtra("item"));

		ActivityItemIcon icons = Robolectric.buildActivity(ActivityItemIcon.class, intent).setup().get();
		ListView list = (ListView) ((ViewGroup) icons.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 2, 2);
		assertEquals("switch", Elios4youApplication.getInstance().getLocalSettings().getPowerReducerIcon());
		assertTrue(icons.isFinishing());

		// Action 5 on plug 2 opens the weekly scheduler, passing plug_id 2 in the intent.
		menu(R.id.itemPlug2, 5);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPlugWeeklyScheduler.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("plug_id", 0));

		activity.clickBack(null);
		assertEquals(ActivityEnergyMonitor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void demoModeHidesOthersAndSendsNothing() throws Exception {
		// Demo mode is set both in the local settings and in the global data set, and the device
		// link is restarted. The status collector then reports 2.35 instead of the DeviceStandIn's
		// 1.25.
		Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(true);
		GlobalDataSet.getInstance().getDataSet().addProperty("demoMode", true);
		DeviceManager.stopRemoteDevice();
		DeviceManager.startRemoteDevice();
		TestDevice.status("consumedPower", "2.35");
		activity = Robolectric.buildActivity(ActivityConsumptionDetails.class).setup().get();

		assertEquals(View.GONE, row(R.id.itemOthers).getVisibility());
		assertEquals("2.35 kW", text(R.id.itemHouse, R.id.textViewValue));
		assertEquals("Meter", text(R.id.itemPlug2, R.id.textViewTitle));
		assertEquals("560 W", text(R.id.itemPlug2, R.id.textViewValue));

		row(R.id.itemRelay).performClick();
		// In demo mode the relay menu's action 1 entry is disabled.
		assertFalse(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("1").isEnabled());

		menu(R.id.itemPlug1, 0);
		refreshWhen("redcap_plug1_state", "0");
		assertEquals("Off", text(R.id.itemPlug1, R.id.textViewValue));
		// The row shows Off while the DeviceStandIn still holds redcap_plug1_state 1, so the
		// switch changed only the demo data and sent nothing to the device.
		assertEquals("1", standIn.measures.get("redcap_plug1_state"));
	}
}
