/*
 * Sends switching commands to one smart plug by its id through the device's command helper.
 */
package it.resis.elios4you.framework.devices.redcap;

import it.resis.elios4you.framework.remotedevice.RemoteDevice;

import java.net.ConnectException;

public class Plug {

	private final RemoteDevice device;
	private final int id;

	public Plug(RemoteDevice device, int id) {
		this.device = device;
		this.id = id;
	}

	/**
	 * action: 0 off, 1 on, 2 automatic, 3 timer.
	 */
	public void setCommand(int action) throws ConnectException {
		// For example, plug 2 set to on sends "@rcp 2 1". Any reply other than OK raises
		// ConnectException.
		device.getCommandHelper().executeSetting("@rcp " + id + " " + action);
	}
}
