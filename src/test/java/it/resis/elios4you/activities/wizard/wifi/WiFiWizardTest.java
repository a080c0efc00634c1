package it.resis.elios4you.activities.wizard.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import device.DeviceStandIn;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.TestDevice;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WiFiWizardTest {

	@Rule
	public TestDevice testDevice = new TestDevice();

	private DeviceStandIn standIn;
	private LocalSettings settings;

	@Before
	public void setUp() throws Exception {
		standIn = testDevice.standIn;
		// The assertions read the application's own LocalSettings instance, not a fresh one built
		// from preferences.
		settings = Elios4youApplication.getInstance().getLocalSettings();
	}

	private void type(Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private Button confirm(Activity page) {
		return (Button) page.findViewById(R.id.buttonWizardConfirm);
	}

	/** Fills the first page and confirms; returns the page that sends and verifies. */
	private ActivityWiFiWizardIndirectSendAndVerify sendAndVerify(boolean dhcp, String ip) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the clicks below.
		WizardE4UWiFiSelectType first = Robolectric.buildActivity(WizardE4UWiFiSelectType.class).setup().get();
		confirm(first).performClick();
		// Confirming while the SSID is still empty must start no activity, so the shadow has no
		// next intent to return.
		assertNull("an empty SSID is not sent on", shadowOf(first).getNextStartedActivity());

		type(first, R.id.editTextSsid, "Home");
		type(first, R.id.editTextPassword, "secret");
		((CheckBox) first.findViewById(R.id.checkBoxDhcp)).setChecked(dhcp);
		type(first, R.id.editTextIp, ip);
		confirm(first).performClick();
		// This intent is handed to buildActivity below, so the send-and-verify page receives
		// whatever the first page put into it.
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(ActivityWiFiWizardIndirectSendAndVerify.class.getName(), next.getComponent().getClassName());
		// Callers read the result right after this returns, so they expect the page to finish
		// sending and verifying within setup().
		return Robolectric.buildActivity(ActivityWiFiWizardIndirectSendAndVerify.class, next).setup().get();
	}

	private String response(Activity page) {
		return ((TextView) page.findViewById(R.id.textViewWiFiCheckResponse)).getText().toString();
	}

	private ConnectionConfiguration saved() {
		ConnectionConfiguration configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(Elios4youApplication.getInstance());
		return configuration;
	}

	private boolean reconnectAndTalk() {
		DeviceManager.stopRemoteDevice();
		DeviceManager.startRemoteDevice();
		return DeviceManager.getRemoteDevice().canTalk();
	}

	@Test
	public void staticIpRunEndsCompleteWithANewPin() throws Exception {
		// Starting from "123", which cannot match the five-digit pattern checked below, makes a
		// later match prove that a new PIN was written to the device.
		standIn.parameters.put("PIN", "123");
		ActivityWiFiWizardIndirectSendAndVerify page = sendAndVerify(false, "127.0.0.2");

		assertEquals("The device is connected to your network.", response(page));
		assertEquals("Home;secret;0;127.0.0.2", standIn.wifiSettings);
		String pin = standIn.parameters.get("PIN");
		// The new PIN must be five digits with no leading zero: 24680 matches, while 04680 and
		// 2468 do not.
		assertTrue(pin.matches("[1-9]\\d{4}"));
		ConnectionConfiguration configuration = saved();
		assertEquals(pin, configuration.getSecurityPin());
		assertFalse(configuration.isDirectMode());
		assertTrue(configuration.getUseStaticIp());
		assertEquals("127.0.0.2", configuration.getStaticAddress());
		assertEquals("auto", configuration.getRelayMode());
		assertTrue(settings.getInstallationWizardComplete());
		assertTrue(reconnectAndTalk());
		// The expected host keeps the leading slash that the address text starts with; only the
		// part before ":" is compared, so the port is ignored.
		assertEquals("/127.0.0.2", DeviceManager.getRemoteDevice().getConnectionInfo().getRemoteAddress().split(":")[0]);

		confirm(page).performClick();
		// The negative button of the dialog that appears after confirming is the one expected to
		// lead to the monitor; idling the main looper runs the work posted by that click before
		// the next started activity is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityEnergyMonitor.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dhcpRunKeepsThePinAndReachesTheDeviceThroughTheRelayServer() throws Exception {
		settings.setRelayServerAddress("127.0.0.1");
		settings.setRelayServerPort(String.valueOf(standIn.getPort()));
		ActivityWiFiWizardIndirectSendAndVerify page = sendAndVerify(true, "");

		assertEquals("The device is connected to your network.", response(page));
		assertEquals("24680", standIn.parameters.get("PIN"));
		ConnectionConfiguration configuration = saved();
		assertEquals("24680", configuration.getSecurityPin());
		assertFalse(configuration.getUseStaticIp());
		assertEquals("", configuration.getDeviceAddress());
		assertTrue(reconnectAndTalk());
	}

	@Test
	public void refusedSettingsEndWithRepeat() throws Exception {
		// The flag is set first so that the false asserted below shows the failed run cleared it.
		settings.setInstallationWizardComplete(true);
		ConnectionConfiguration.remoteWiFiConfiguration.ssid = "";
		ActivityWiFiWizardIndirectSendAndVerify page = Robolectric.buildActivity(ActivityWiFiWizardIndirectSendAndVerify.class).setup().get();

		assertEquals("The settings could not be sent to the device.", response(page));
		assertEquals("Repeat", confirm(page).getText().toString());
		assertFalse(settings.getInstallationWizardComplete());
		// After a failure, the relabelled button sends the user back to the first wizard page.
		confirm(page).performClick();
		assertEquals(WizardE4UWiFiSelectType.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
