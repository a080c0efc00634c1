/*
 * Serves device parameters from one map, read with a single command on the first lookup. The map
 * is reused until invalidate() clears it, and the next lookup then reads it again. Both methods
 * are synchronized, so a clear cannot fall between the read and the lookup.
 */
package it.resis.elios4you.framework.devices;

import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;

import java.net.ConnectException;
import java.util.Map;

/**
 * The device's parameters, read from the device when first asked for after invalidate().
 */
public class DeviceConfiguration implements IConfiguration {

	private final CommandHelper commandHelper;
	private Map<String, String> parameters;

	public DeviceConfiguration(CommandHelper commandHelper) {
		this.commandHelper = commandHelper;
	}

	@Override
	public synchronized DeviceParameter getParameter(String name) {
		try {
			if (parameters == null)
				parameters = commandHelper.getAllParameters();
		} catch (ConnectException e) {
			// A failed read leaves the map null, so the next call asks the device again.
			return null;
		}
		String value = parameters.get(name);
		return value == null ? null : new DeviceParameter(value);
	}

	public synchronized void invalidate() {
		parameters = null;
	}
}
