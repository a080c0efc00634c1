/*
 * Wires the remote-device base to this device's command helper, which uses the device itself as
 * its executor. It also builds a parameter cache on that helper and registers a single data
 * collector under "status". Compatibility is judged from the MC number in the hardware_marking
 * parameter.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import android.content.Context;

import it.resis.elios4you.framework.devices.DeviceConfiguration;
import it.resis.elios4you.framework.devices.IConfigurableDevice;
import it.resis.elios4you.framework.remotedevice.HardwareCompatibility;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;

import java.net.ConnectException;

/**
 * The energy monitor device, with its "status" data collector.
 */
public class Elios4youDevice extends RemoteDevice implements IConfigurableDevice {

	/**
	 * Field initializers run after super() and before the constructor body, so the helper exists
	 * when the configuration is built from it.
	 */
	private final CommandHelper commandHelper = new CommandHelper(this);

	public Elios4youDevice(Context context) {
		super(context);
		staticConfiguration = new DeviceConfiguration(commandHelper);
		dataCollectors.put("status", new StatusDataCollector(this));
	}

	@Override
	public String getSignature() {
		return "E4U";
	}

	@Override
	public void dispose() {
		disableDataCollectors();
		disconnect();
	}

	@Override
	public CommandHelper getCommandHelper() {
		return commandHelper;
	}

	@Override
	public HardwareCompatibility getCompatibility(Context context) throws ConnectException {
		String hardwareMarking = commandHelper.getParameter("hardware_marking");
		// The parameter is read fresh rather than from the cache. For example, "X-MC12" gives 12,
		// which is COMPATIBLE. A marking with no MC number, or no parameter at all, gives
		// NOT_COMPATIBLE.
		return hardwareMarking != null && HardwareInfo.getMCType(hardwareMarking) > 0 ? HardwareCompatibility.COMPATIBLE : HardwareCompatibility.NOT_COMPATIBLE;
	}

	@Override
	public DeviceConfiguration getConfiguration() {
		return (DeviceConfiguration) staticConfiguration;
	}
}
