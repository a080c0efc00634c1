/*
 * Checks the installation settings screen against a DeviceStandIn from the TestDevice rule. The
 * tests cover the screen each entry starts, the relay menu with its failure and lock cases, and
 * how the vendor id, the device parameters, the DisableRelayShow measure and demo mode change the
 * entries. open waits for the status collector to hold 1.25 before building the screen, so entries
 * that depend on device data can see it. click calls an entry's listener directly, idles the main
 * looper, and returns the class name of the screen that was started, or null if none was.
 */
package it.resis.elios4you.activities.settings.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import device.DeviceStandIn;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.TestDevice;
import it.resis.elios4you.activities.peripherals.ActivityPeripheralsConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.relay.ActivityRelayWeeklyScheduler;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityInstallationSettingsTest {

	@Rule
	public TestDevice testDevice = new TestDevice();

	private DeviceStandIn standIn;
	private ActivityInstallationSettings activity;

	@Before
	public void setUp() throws Exception {
		standIn = testDevice.standIn;
	}

	private void open() throws Exception {
		TestDevice.status("consumedPower", "1.25");
		activity = Robolectric.buildActivity(ActivityInstallationSettings.class).setup().get();
	}

	@SuppressWarnings("deprecation")
	private Preference preference(String key) {
		return activity.findPreference(key);
	}

	private String click(String key) {
		preference(key).getOnPreferenceClickListener().onPreferenceClick(preference(key));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each click reports only the
		// screen that click started.
		return next == null ? null : next.getComponent().getClassName();
	}

	private Dialog relayMenu(int action) {
		// The relay entry opens a menu whose items are tagged with their action number. The menu
		// is returned so tests can check whether it closed.
		click("rely_management");
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.getWindow().getDecorView().findViewWithTag(String.valueOf(action)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		open();
		assertEquals(ActivitySIPCountrySelection.class.getName(), click("energy_parameters"));
		assertEquals(ActivityEnergyCounters.class.getName(), click("energy_counters_preference"));
		assertEquals(ActivityClearRemoteDatabase.class.getName(), click("data_erase_db"));
		assertEquals(ActivityClockSynchronization.class.getName(), click("clock_sync"));
		assertEquals(ActivityRelayExportControl.class.getName(), click("relay_export_control"));
		assertEquals(ActivityPeripheralsConfiguration.class.getName(), click("peripherals"));
		assertEquals(ActivityAlarmSettings.class.getName(), click("alarms"));
		assertEquals(ActivityWithdrawnAlarm.class.getName(), click("withdrawn_alarm"));
		assertEquals(ActivityCTConfiguration.class.getName(), click("ct_configuration"));
		assertEquals(ActivityWizardTB00.class.getName(), click("measure_test"));
		assertEquals("Measure test", Robolectric.buildActivity(ActivityWizardTB00.class).setup().get().getTitle().toString());
	}

	@Test
	public void relayMenuSwitchesTheRelayAndOpensItsScreens() throws Exception {
		open();
		Dialog menu = relayMenu(1);
		assertEquals("1", standIn.measures.get("relay_state"));
		// A successful relay write closes the menu.
		assertFalse(menu.isShowing());

		relayMenu(5);
		assertEquals(ActivityRelayWeeklyScheduler.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		relayMenu(6);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityItemIcon.class.getName(), intent.getComponent().getClassName());
		assertEquals("relay", intent.getStringExtra("item"));
	}

	@Test
	public void aFailedRelayWriteOffersARetry() throws Exception {
		open();
		// Stopping the DeviceStandIn after the screen has opened makes the relay write fail. The
		// menu stays open behind the retry prompt.
		standIn.stop();
		Dialog menu = relayMenu(1);
		assertEquals("Writing to the device failed. Retry?", alertMessage());
		assertTrue(menu.isShowing());
	}

	@Test
	public void aProtectionCodeLocksTheRelay() throws Exception {
		// With ECP set among the device parameters, the relay entry starts no screen and shows the
		// lock message.
		standIn.parameters.put("ECP", "1234");
		open();
		assertNull(click("rely_management"));
		assertEquals("The relay is locked by the export control protection code.", alertMessage());
	}

	@Test
	public void vendor11RemovesEnergyCountersAndDataErase() throws Exception {
		open();
		assertNotNull(preference("energy_counters"));
		// The screen is built again after vendor id 11 is set. The energy counters and
		// data_and_recovery entries are then gone, while clock_sync stays.
		Elios4youApplication.getInstance().getLocalSettings().setHardwareVendorId("11");
		open();
		assertNull(preference("energy_counters"));
		assertNull(preference("data_and_recovery"));
		assertNotNull(preference("clock_sync"));
	}

	@Test
	public void deviceParametersEnablePeripheralsAndCt() throws Exception {
		open();
		assertTrue(preference("peripherals").isEnabled());
		assertTrue(preference("ct_configuration").isEnabled());

		// Without PWM_MOD and with this hardware marking, both entries are disabled. Invalidating
		// the device configuration makes the screen built next read the changed parameters.
		standIn.parameters.remove("PWM_MOD");
		standIn.parameters.put("hardware_marking", "E4U-MC2-R2");
		DeviceManager.getDeviceConfiguration().invalidate();
		open();
		assertFalse(preference("peripherals").isEnabled());
		assertFalse(preference("ct_configuration").isEnabled());
	}

	@Test
	public void disableRelayShowDisablesTheRelayEntries() throws Exception {
		standIn.measures.put("DisableRelayShow", "1");
		// This waits for DisableRelayShow itself, because open waits only for consumedPower.
		TestDevice.status("DisableRelayShow", "1");
		open();
		assertFalse(preference("rely_management").isEnabled());
		assertFalse(preference("relay_export_control").isEnabled());
		assertTrue(preference("alarms").isEnabled());
	}

	@Test
	public void demoModeGivesNoEntryAHandler() throws Exception {
		Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(true);
		TestDevice.status("consumedPower", "2.35");
		activity = Robolectric.buildActivity(ActivityInstallationSettings.class).setup().get();
		// In demo mode entries get no click listener, so click would fail on them, and the
		// listeners are checked directly.
		assertNull(preference("clock_sync").getOnPreferenceClickListener());
		assertNull(preference("rely_management").getOnPreferenceClickListener());
	}
}
