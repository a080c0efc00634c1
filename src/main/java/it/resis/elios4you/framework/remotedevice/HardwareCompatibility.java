/*
 * The result of checking whether the connected hardware suits the application.
 */
package it.resis.elios4you.framework.remotedevice;

public enum HardwareCompatibility {
	COMPATIBLE, NOT_COMPATIBLE
}
