package it.resis.elios4you.framework.devices;

public interface IConfiguration {
	/**
	 * Returns null when the device has no parameter of that name.
	 */
	DeviceParameter getParameter(String name);
}
