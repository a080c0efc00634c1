/*
 * Wraps one parameter value exactly as the configuration's map holds it.
 */
package it.resis.elios4you.framework.devices;

public class DeviceParameter {

	private final String value;

	public DeviceParameter(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
