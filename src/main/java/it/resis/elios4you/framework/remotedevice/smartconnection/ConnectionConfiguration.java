/*
 * Keeps the connection settings as fields with defaults, direct mode and port 5001 among them.
 * They are copied to and from a private preferences file under fixed keys. A load keeps each
 * field's current value for any key that is not stored, so a fresh object on an empty file keeps
 * its defaults. The static Wi-Fi settings object is shared by the whole application, and this
 * class never saves it.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How the device is reached, kept in a preferences file of its own. In direct mode the device
 * address is used as it is; otherwise the static IP, the device address or the relay server, and
 * the security PIN is asked first.
 */
public class ConnectionConfiguration {

	/**
	 * A separate file, so clearSharedPreferences() wipes only these settings.
	 */
	private static final String PREFERENCES_NAME = "connection_configuration";

	/**
	 * The Wi-Fi settings the wizard sends to the device.
	 */
	public static RemoteWiFiConfiguration remoteWiFiConfiguration = new RemoteWiFiConfiguration();

	public static class RemoteWiFiConfiguration {
		public String ssid = "";
		public String password = "";
		public boolean useDHCP = true;
		public String ip = "";
	}

	private boolean directMode = true;
	private String deviceAddress = "";
	/**
	 * Used until a port is saved. SmartConnection replaces it with the relay port when it falls
	 * back to the relay server.
	 */
	private int port = 5001;
	private boolean useStaticIp = false;
	private String staticAddress = "";
	private String securityPin = "";
	/**
	 * Null by default. SmartConnection treats any value other than "off", null included, as
	 * allowing the relay server.
	 */
	private String relayMode = null;

	public void loadFromSharedPreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Each read defaults to the field's current value, so a missing key leaves that field
		// unchanged.
		directMode = preferences.getBoolean("directMode", directMode);
		deviceAddress = preferences.getString("deviceAddress", deviceAddress);
		port = preferences.getInt("port", port);
		useStaticIp = preferences.getBoolean("useStaticIp", useStaticIp);
		staticAddress = preferences.getString("staticAddress", staticAddress);
		securityPin = preferences.getString("securityPin", securityPin);
		relayMode = preferences.getString("relayMode", relayMode);
	}

	public void saveToSharedPreferences(Context context) {
		// commit() writes synchronously before returning, so a load right after sees the new
		// values.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("directMode", directMode)
				.putString("deviceAddress", deviceAddress)
				.putInt("port", port)
				.putBoolean("useStaticIp", useStaticIp)
				.putString("staticAddress", staticAddress)
				.putString("securityPin", securityPin)
				.putString("relayMode", relayMode)
				.commit();
	}

	public static void clearSharedPreferences(Context context) {
		// Removes every stored key, so the next load leaves an object's defaults in place.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public String listAllParameters() {
		// Lists each field as name=value, the security PIN included.
		return "directMode=" + directMode + ", deviceAddress=" + deviceAddress + ", port=" + port
				+ ", useStaticIp=" + useStaticIp + ", staticAddress=" + staticAddress
				+ ", securityPin=" + securityPin + ", relayMode=" + relayMode;
	}

	public boolean isDirectMode() {
		return directMode;
	}

	public void setDirectMode(boolean directMode) {
		this.directMode = directMode;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getUseStaticIp() {
		return useStaticIp;
	}

	public void setUseStaticIp(boolean useStaticIp) {
		this.useStaticIp = useStaticIp;
	}

	public String getStaticAddress() {
		return staticAddress;
	}

	public void setStaticAddress(String staticAddress) {
		this.staticAddress = staticAddress;
	}

	public String getSecurityPin() {
		return securityPin;
	}

	public void setSecurityPin(String securityPin) {
		this.securityPin = securityPin;
	}

	public String getRelayMode() {
		return relayMode;
	}

	public void setRelayMode(String relayMode) {
		this.relayMode = relayMode;
	}
}
