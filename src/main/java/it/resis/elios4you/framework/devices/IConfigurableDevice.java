/*
 * Implemented by devices that expose their cached parameter configuration.
 */
package it.resis.elios4you.framework.devices;

public interface IConfigurableDevice {
	DeviceConfiguration getConfiguration();
}
