package it.resis.elios4you;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (mvn -q test -Pstart) and prints the screen that opened. With
 * -Ddevice.port=PORT the device link goes to the device stand-in on 127.0.0.1:PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		String port = System.getProperty("device.port");
		if (port != null) {
			ConnectionConfiguration configuration = new ConnectionConfiguration();
			configuration.setDeviceAddress("127.0.0.1");
			// A port that is not a number makes parseInt throw NumberFormatException, so the run
			// ends before any screen opens.
			configuration.setPort(Integer.parseInt(port));
			configuration.saveToSharedPreferences(Elios4youApplication.getInstance());
			// The link is stopped and then started only after the configuration is saved, so the
			// new link reads the new address and port.
			DeviceManager.stopRemoteDevice();
			DeviceManager.startRemoteDevice();
		}

		Activity launcher = Robolectric.buildActivity(ActivityStartupCheck.class).setup().get();
		// If the launcher started nothing, next is null and classOf fails on it with a
		// NullPointerException.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
		System.out.println("Opened " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		if (port != null)
			System.out.println("Device answers: " + DeviceManager.getRemoteDevice().canTalk());
		Elios4youApplication.getInstance().dispose();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The class is resolved from the component's class name. The unchecked cast relies on
			// that component being an Activity.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
