package it.resis.elios4you.framework.remotedevice;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.devices.DeviceConfiguration;
import it.resis.elios4you.framework.devices.IConfigurableDevice;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youDevice;

/**
 * Holds the one remote device of the application.
 */
public class DeviceManager {

	private static Elios4youDevice remoteDevice;

	/**
	 * Creates the device, connects it and starts its data collectors.
	 */
	public static void startRemoteDevice() {
		remoteDevice = new Elios4youDevice(Elios4youApplication.getInstance());
		remoteDevice.connect();
		remoteDevice.enableDataCollectors();
	}

	public static void stopRemoteDevice() {
		if (remoteDevice != null)
			remoteDevice.dispose();
	}

	/**
	 * Stops the device on a thread of its own, so that the UI thread does no network work.
	 */
	public static void stopRemoteDeviceUIThreadSafe() {
		new Thread() {
			@Override
			public void run() {
				stopRemoteDevice();
			}
		}.start();
	}

	public static RemoteDevice getRemoteDevice() {
		return remoteDevice;
	}

	public static IConfigurableDevice getConfigurableDevice() {
		return remoteDevice;
	}

	public static DeviceConfiguration getDeviceConfiguration() {
		return remoteDevice.getConfiguration();
	}
}
