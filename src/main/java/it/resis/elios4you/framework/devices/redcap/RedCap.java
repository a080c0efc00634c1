package it.resis.elios4you.framework.devices.redcap;

import it.resis.elios4you.framework.remotedevice.RemoteDevice;

/**
 * The smart plugs that the device drives.
 */
public class RedCap {

	private final RemoteDevice device;

	public RedCap(RemoteDevice device) {
		this.device = device;
	}

	public Plug getPlug(int id) {
		return new Plug(device, id);
	}

	/**
	 * 0 when offline, else 1 to 4 by the received signal strength (dBm).
	 */
	public static int getSignalQuality(boolean online, int rssi) {
		if (!online)
			return 0;
		if (rssi >= -55)
			return 4;
		if (rssi >= -65)
			return 3;
		if (rssi >= -75)
			return 2;
		return 1;
	}
}
