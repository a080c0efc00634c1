/*
 * Sets up the process-wide state at start: keeps the application object for static access, loads
 * the local settings, copies the demo-mode flag into the global data set as "demoMode", sets USB
 * logging and starts the remote device link.
 */
package it.resis.elios4you;

import android.app.Application;

import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.LogBridge;

public class Elios4youApplication extends Application {

	private static Elios4youApplication instance;

	private LocalSettings localSettings;

	public static Elios4youApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance() already returns this object to code run by the steps below.
		instance = this;
		localSettings = new LocalSettings(this);

		GlobalDataSet.getInstance().getDataSet().addProperty("demoMode", localSettings.getDemoModeEnabled());
		LogBridge.setUsbLogEnabled(localSettings.getUsbLogActive());

		DeviceManager.startRemoteDevice();
	}

	public LocalSettings getLocalSettings() {
		return localSettings;
	}

	/**
	 * Stops the link to the device before the application closes.
	 */
	public void dispose() {
		DeviceManager.stopRemoteDevice();
	}
}
