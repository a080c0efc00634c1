/*
 * Exercises the application settings screen with a DeviceStandIn from the TestDevice rule and a
 * temporary folder. The tests cover the USB log, a full reset, mailing energy data and
 * registering, demo mode, the password-guarded publication entry, the cloud entries, and the
 * entries refused in demo mode. Preference listeners are called directly instead of through view
 * clicks. The main looper is idled after each call so the listener's main-thread work finishes.
 * Dialog text is read from the latest alert dialog, and started screens are read from the
 * activity's shadow.
 */
package it.resis.elios4you.activities.settings.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import device.DeviceStandIn;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.TestDevice;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.activities.helpdesk.ActivityUserRegistration;
import it.resis.elios4you.activities.log.ActivityLog;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectType;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.LogBridge;
import mail.MailStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ActivityApplicationSettingsTest {

	/**
	 * Receives the CSV exported after a reset, and serves as the root folder of the MailStandIn in
	 * the mailing test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public TestDevice testDevice = new TestDevice();

	private DeviceStandIn standIn;
	private LocalSettings settings;
	private ActivityController<ActivityApplicationSettings> controller;
	private ActivityApplicationSettings activity;

	@Before
	public void setUp() throws Exception {
		standIn = testDevice.standIn;
		settings = Elios4youApplication.getInstance().getLocalSettings();
	}

	private void open() {
		// setup drives the activity up to resume, so its preferences and listeners exist before
		// they are looked up. The controller is kept so the reset test can destroy the activity
		// afterwards.
		controller = Robolectric.buildActivity(ActivityApplicationSettings.class).setup();
		activity = controller.get();
	}

	@SuppressWarnings("deprecation")
	private Preference preference(String key) {
		return activity.findPreference(key);
	}

	private void click(String key) {
		// This needs the preference to have a click listener; without one, the call throws
		// NullPointerException.
		preference(key).getOnPreferenceClickListener().onPreferenceClick(preference(key));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextScreen() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void usbLogSwitchWritesTheLogToAFileAndTheLogScreenShowsIt() throws Exception {
		open();
		// Turning the switch on through its change listener saves the setting and sends later
		// LogBridge output to log.txt in the data export folder. The last line of that file is
		// then the tagged message.
		preference("usbLogActive").getOnPreferenceChangeListener().onPreferenceChange(preference("usbLogActive"), true);
		assertTrue(settings.getUsbLogActive());
		LogBridge.d(this, "usb log line");
		List<String> lines = Files.readAllLines(new File(settings.getDataExportFolder(), "log.txt").toPath());
		assertEquals("ActivityApplicationSettingsTest: usb log line", lines.get(lines.size() - 1));

		click("viewLog");
		assertEquals(ActivityLog.class.getName(), nextScreen());
		ActivityLog log = Robolectric.buildActivity(ActivityLog.class).setup().get();
		ScrollView content = (ScrollView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("ActivityApplicationSettingsTest: usb log line"));
		LogBridge.setUsbLogEnabled(false);
	}

	@Test
	public void resetAllErasesEverythingAndEndsTheApplication() throws Exception {
		// The monitor is opened before the reset so the test can check that the reset also
		// finishes screens other than the settings screen.
		TestDevice.status("consumedPower", "1.25");
		settings.setUserRegistrationComplete(true);
		ActivityEnergyMonitor monitor = Robolectric.buildActivity(ActivityEnergyMonitor.class).setup().get();
		open();
		click("app_reset_all");
		press(DialogInterface.BUTTON_POSITIVE);
		// Advancing 600 ms of looper time lets the reset's delayed work run before the settings,
		// the saved connection and the database are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		assertFalse(settings.getUserRegistrationComplete());
		ConnectionConfiguration configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(Elios4youApplication.getInstance());
		assertEquals("", configuration.getDeviceAddress());
		File csv = folder.newFile();
		it.resis.elios4you.data.DataBase.getInstance().exportCsvFile(csv, activity);
		assertEquals(1, Files.readAllLines(csv.toPath()).size());
		assertTrue(monitor.isFinishing());
		assertTrue(activity.isFinishing());
		// ShadowProcess records the kill instead of ending the test JVM, so wasKilled can be
		// asserted after the activity is driven through pause, stop and destroy.
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theEnergyDataIsMailedToTheRegisteredAddress() throws Exception {
		MailStandIn mail = new MailStandIn(0, folder.getRoot());
		try {
			// The web services address is pointed at the local MailStandIn. Without a registration
			// mail and the completed flag, the screen offers registration instead, as the next
			// test shows.
			PreferenceManager.getDefaultSharedPreferences(Elios4youApplication.getInstance()).edit()
					.putString("webServicesAddress", "http://127.0.0.1:" + mail.getPort()).commit();
			settings.setUserRegistrationMail("user@example.com");
			settings.setUserRegistrationComplete(true);
			TestDevice.status("consumedPower", "1.25");
			open();
			click("send_csv_to_mail");

			assertEquals("The data was sent to user@example.com", message());
			String text = new String(Files.readAllBytes(new File(folder.getRoot(), "mail1/mail.txt").toPath()), StandardCharsets.UTF_8);
			assertTrue(text.startsWith("To: user@example.com\nSubject: Energy data"));
			List<String> csv = Files.readAllLines(new File(folder.getRoot(), "mail1/data.csv").toPath());
			assertEquals("time,consumed_power,power_reducer_power,plugs_power", csv.get(0));
			assertTrue(csv.size() > 1);
			// The first data row ends with the collected values: 1.25 consumed, 0.5 for the power
			// reducer and 900 for the plugs.
			assertTrue(csv.get(1).endsWith(",1.25,0.5,900"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void mailingUnregisteredOffersTheRegistration() throws Exception {
		open();
		click("send_csv_to_mail");
		assertEquals("Your registration is not complete. Register now?", message());
		// Accepting the offer starts the registration screen, and saving a mail address there
		// marks the registration complete.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ActivityUserRegistration.class.getName(), nextScreen());

		ActivityUserRegistration registration = Robolectric.buildActivity(ActivityUserRegistration.class).setup().get();
		((EditText) registration.findViewById(it.resis.elios4you.R.id.editTextMail)).setText("user@example.com");
		registration.clickSave(null);
		assertTrue(settings.getUserRegistrationComplete());
		assertEquals("user@example.com", settings.getUserRegistrationMail());
	}

	@Test
	public void demoModeOnAndOff() throws Exception {
		open();
		Preference demo = preference("demoModeEnabled");
		// Turning demo mode on asks for confirmation first. After the positive button, the setting
		// is saved, ActivityAnalysis is flagged to update, the status collector switches to the
		// demo value 2.35, and the settings screen finishes.
		demo.getOnPreferenceChangeListener().onPreferenceChange(demo, true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.getDemoModeEnabled());
		assertTrue(ActivityAnalysis.updateViewRequest);
		TestDevice.status("consumedPower", "2.35");
		assertTrue(activity.isFinishing());

		open();
		demo = preference("demoModeEnabled");
		// Turning demo mode off needs no confirmation. It starts the WiFi wizard and resumes
		// polling the DeviceStandIn, so status returns to 1.25 and canTalk is true.
		demo.getOnPreferenceChangeListener().onPreferenceChange(demo, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.getDemoModeEnabled());
		assertEquals(WizardE4UWiFiSelectType.class.getName(), nextScreen());
		TestDevice.status("consumedPower", "1.25");
		assertTrue(DeviceManager.getRemoteDevice().canTalk());
	}

	@Test
	public void dataPublicationAsksForThePassword() throws Exception {
		open();
		click("data_publication");
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText("wrong");
		// A wrong password shows an error and starts nothing. The second attempt passes the
		// accepted password with spaces around it, so the entry is trimmed before it is compared.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong password", message());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		click("data_publication");
		input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText(" installer ");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActivityDataPublication.class.getName(), nextScreen());
	}

	@Test
	public void cloudEntriesOpenTheirScreens() throws Exception {
		open();
		// Each key is paired with the title the started screen must show once it is built from
		// that intent.
		String[][] entries = { { "cloud_backup", "Cloud backup" }, { "4_cloud_mobile_mode", "4cloud mode" },
				{ "4_cloud_mobile_set_security_pin", "4cloud security PIN" } };
		for (String[] entry : entries) {
			click(entry[0]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			assertEquals(entry[1], Robolectric.buildActivity(screen, intent).setup().get().getTitle().toString());
		}
	}

	@Test
	public void demoModeRefusesResetPublicationAnd4Cloud() throws Exception {
		settings.setDemoModeEnabled(true);
		open();
		// In demo mode, each of these three entries shows the same refusal message, and none of
		// them starts a screen.
		for (String key : new String[] { "app_reset_all", "data_publication", "4_cloud_mobile_mode" }) {
			click(key);
			assertEquals("Not available in demo mode.", message());
		}
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
