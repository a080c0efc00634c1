/*
 * Stores the app's preferences as key/value pairs in the default SharedPreferences of the given
 * Context, with one getter and usually one setter per key. Getters read through a
 * SharedPreferences fetched on first use and fall back to a hard-coded default when the key is
 * absent. Setters stage a value on a single cached Editor and commit it at once, so the write
 * reaches storage before the call returns. Some keys have only a getter here, and clear() wipes
 * every key so all getters report their defaults again.
 */
package it.resis.elios4you.framework.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Suppresses the lint warning for the hard-coded "/mnt/sdcard/" path, which is the default custom
 * update folder.
 */
@SuppressLint("SdCardPath")
public class LocalSettings {
	
	/**
	 * Package-visible defaults that the getters below use when their key has never been written.
	 * Changing one changes what a fresh install or a cleared store reports.
	 */
	final static boolean USER_REGISTRATION_COMPLETE = false;
	final static String UPDATE_CUSTOM_FOLDER_PATH = "/mnt/sdcard/";
	final static boolean UPDATE_USE_CUSTOM_FOLDER = false;
	final static boolean DEMO_MODE_ENABLED = false;
	final static boolean DEMO_DATA_IMPORTED = false;
	final static boolean USB_LOG_ACTIVE = false;
	
	/**
	 * Used only to look up the default SharedPreferences, so it must be non-null by the first
	 * getter or setter call.
	 */
	private Context context = null;

	public LocalSettings(Context context) {
		this.context = context;
	}

	/**
	 * Both fields are filled on first use by getSettings and getEditor. Every accessor below goes
	 * through those methods, never the fields, so the lazy initialization always runs.
	 */
	SharedPreferences settings = null;
	/**
	 * One Editor is reused for all writes, so puts staged on it stay pending until the next
	 * commit, which writes everything staged so far.
	 */
	SharedPreferences.Editor editor = null;

	/**
	 * Fetches the default preferences for context on the first call and returns that same instance
	 * afterwards.
	 */
	public SharedPreferences getSettings() {
		if (settings == null)
			settings = PreferenceManager.getDefaultSharedPreferences(context);

		return settings;
	}

	/**
	 * Creates the shared Editor from getSettings() on the first call; later calls return the same
	 * Editor, so changes staged by any method are written together by the next commit().
	 */
	public SharedPreferences.Editor getEditor() {
		if (editor == null)
			editor = getSettings().edit();

		return editor;
	}

	/**
	 * Removes every stored key and commits. Afterwards each getter returns its default, e.g.
	 * getHardwareVendorId() gives "00" and getKeepScreenOn() gives true.
	 */
	public void clear() {
		getEditor().clear();
		getEditor().commit();
	}

	//-- vendor_preferences_loaded (String) ------------------------------------

	public void setVendorPreferencesLoaded(String value) {
		getEditor().putString("vendor_preferences_loaded", value);
		getEditor().commit();
	}
	
	public String getVendorPreferencesLoaded() {
		// An unset key reads as an empty string, not null.
		return getSettings().getString("vendor_preferences_loaded", "");
	}
	
	//-- hardwareVendorId (String) -----------------------------------------------
	
	public void setHardwareVendorId(String value) {
		getEditor().putString("hardwareVendorId", value);
		getEditor().commit();
	}
	
	public String getHardwareVendorId() {
		// Defaults to the two-character string "00" when no vendor id was stored.
		return getSettings().getString("hardwareVendorId", "00");
	}

	//-- demoDataVersion (int) -------------------------------------------------
	
	public void setDemoDataVersion(int value) {
		getEditor().putInt("demoDataVersion", value);
		getEditor().commit();
	}
	
	public int getDemoDataVersion() {
		// Reads 0 when no demo data version was stored.
		return getSettings().getInt("demoDataVersion", 0);
	}

	//-- demoDataImported (boolean) -------------------------------------------
	
	public boolean getDemoDataImported() {
		// Falls back to DEMO_DATA_IMPORTED (false) until setDemoDataImported writes the key.
		return getSettings().getBoolean("demoDataImported", DEMO_DATA_IMPORTED);
	}
	
	public void setDemoDataImported(boolean value) {
		getEditor().putBoolean("demoDataImported", value);
		getEditor().commit();
	}

	//-- demoModeEnabled (boolean) -------------------------------------------
	
	public boolean getDemoModeEnabled() {
		// Falls back to DEMO_MODE_ENABLED (false). RemoteDevice.executeCommand reads this on every
		// call and sends nothing while it is true.
		return getSettings().getBoolean("demoModeEnabled", DEMO_MODE_ENABLED);
	}
	
	public void setDemoModeEnabled(boolean value) {
		getEditor().putBoolean("demoModeEnabled", value);
		getEditor().commit();
	}
	

	//-- deviceCheckPassed (boolean) -----------------------------------------------
	
	public void setDeviceCheckPassed(boolean value) {
		getEditor().putBoolean("deviceCheckPassed", value);
		getEditor().commit();
	}
	
	public boolean getDeviceCheckPassed() {
		return getSettings().getBoolean("deviceCheckPassed", false);
	}

	//-- redCapMenuVisible (boolean) -------------------------------------------------
	
	public boolean getRedCapMenuVisible() {
		return getSettings().getBoolean("redCapMenuVisible", false);
	}
	
	public void setRedCapMenuVisible(boolean value) {
		getEditor().putBoolean("redCapMenuVisible", value);
		getEditor().commit();
	}

	
	// -- show_production_as_storage ------------------------
	
	public boolean getShowProductionAsStorage() {
		// Defaults to false; only a getter is defined here.
		return getSettings().getBoolean("show_production_as_storage", false);
	}

	
	// -- consumption_bar_visible ------------------------
	
	public boolean getConsumptionBarVisible() {
		// Defaults to true, so the consumption bar is visible until false is stored under this
		// key.
		return getSettings().getBoolean("consumption_bar_visible", true);
	}
	
	// -- evo_view ------------------------
	
	public boolean getEvoViewEnabled() {
		
		// always disabled, the stored value is ignored
		return false;
	}
	
	/**
	 * The value is stored under "evo_view", but getEvoViewEnabled never reads it back.
	 */
	public void setEvoViewEnabled(boolean value) {
		getEditor().putBoolean("evo_view", value);
		getEditor().commit();
	}

	
	// -- consumption bar details ------------------------
	
	public boolean getConsumptionBarRelayVisible() {
		// Each of these four visibility getters defaults to true, so every detail is shown until
		// false is stored for it.
		return getSettings().getBoolean("consumption_bar_relay_visible", true);
	}
	
	public boolean getConsumptionBarPowerReducerVisible() {
		return getSettings().getBoolean("consumption_bar_power_reducer_visible", true);
	}
	
	public boolean getDetailedPowerReducerVisible() {
		return getSettings().getBoolean("detailed_power_reducer_visible", true);
	}
	
	public boolean getConsumptionBarPlugsVisible() {
		return getSettings().getBoolean("consumption_bar_plugs_visible", true);
	}

	/**
	 * Writes the "consumption_bar_visible" key, the same key read by getConsumptionBarVisible.
	 */
	public void setRelaySwitchAppliance(boolean value) {
		getEditor().putBoolean("consumption_bar_visible", value);
		getEditor().commit();
	}
	

	// -- export_data_folder ------------------------

	public String getDataExportFolder() {
		// An unset export folder reads as an empty string.
		return getSettings().getString("export_data_folder", "");
	}

	public void setDataExportFolder(String value) {
		getEditor().putString("export_data_folder", value);
		getEditor().commit();
	}

	
	// -- usbLogActive ---------------------------------------------
	
	public boolean getUsbLogActive() {
		
		// Defaults to USB_LOG_ACTIVE (false).
		return getSettings().getBoolean("usbLogActive", USB_LOG_ACTIVE);
	}

	public void setUsbLogActive(boolean value) {
		
		getEditor().putBoolean("usbLogActive", value);
		getEditor().commit();
	}
			
	
	// -- application update from server  ---------------------------------------------
	
	public boolean getApplicationUpdateFromServer() {
		
		// Defaults to true, so updates from the server stay on until false is stored.
		return getSettings().getBoolean("applicationUpdateFromServer", true);
	}

	public void setApplicationUpdateFromServer(boolean value) {
		
		getEditor().putBoolean("applicationUpdateFromServer", value);
		getEditor().commit();
	}

	
	// -- keep screen on  ---------------------------------------------
		
	public boolean getKeepScreenOn() {
		
		// Defaults to true when never set, whereas maximizeLuminosity below defaults to false.
		return getSettings().getBoolean("keepScreenOn", true);
	}

	public void setKeepScreenOn(boolean value) {
		
		getEditor().putBoolean("keepScreenOn", value);
		getEditor().commit();
	}

	
	// -- maximize Luminosity  ---------------------------------------------
	
	public boolean getMaximizeLuminosity() {
		
		return getSettings().getBoolean("maximizeLuminosity", false);
	}

	public void setMaximizeLuminosity(boolean value) {
		
		getEditor().putBoolean("maximizeLuminosity", value);
		getEditor().commit();
	}

	// -- logging  enabled ---------------------------------------------
		
	public boolean isLoggingEnabled() {
			
		// Defaults to false, so logging is off on a fresh install or after clear().
		return getSettings().getBoolean("loggingEnabled", false);
	}

	
	public void setLoggingEnabled(boolean value) {
		
		getEditor().putBoolean("loggingEnabled", value);
		getEditor().commit();
	}


	/**
	 * A single key constant shared by the getter and the setter, so both always use the same name.
	 */
	private final static String KEY_BATTERY_LOW_WARNING_ENABLED = "batteryLowWarningEnabled";
	
	/**
	 * Returns TRUE if the "battery low warning" is enabled
	 */
	public boolean isBatteryLowWarningEnabled() {
		// Defaults to true when the key is absent.
		return getSettings().getBoolean(KEY_BATTERY_LOW_WARNING_ENABLED, true);
	}	

	public void setBatteryLowWarningEnabled(boolean enabled) {
		getEditor().putBoolean(KEY_BATTERY_LOW_WARNING_ENABLED, enabled);
		getEditor().commit();
	}

	// -- withdrawn alarm ---------------------------------------------
	
	public boolean isWithdrawnAlarmEnabled() {
		
		return getSettings().getBoolean("withdrawnAlarmEnabled", false);
	}

	public void setWithdrawnAlarmEnabled(boolean value) {
		
		getEditor().putBoolean("withdrawnAlarmEnabled", value);
		getEditor().commit();
	}

	public float getWithdrawnAlarmThreshold() {
		
		// Defaults to 3 when no threshold was stored. The value is saved as a float, so reading
		// the same key with getInt would throw ClassCastException.
		return getSettings().getFloat("withdrawnAlarmThreshold", 3F);
	}
	
	public void setWithdrawnAlarmThreshold(float value) {
		
		getEditor().putFloat("withdrawnAlarmThreshold", value);
		getEditor().commit();
	}

	public int getAdBannerIdShown() {
		
		// Reads 0 when no banner id was stored.
		return getSettings().getInt("adBannerIdShown", 0);
	}
	
	public void setAdBannerIdShown(int value) {
		
		getEditor().putInt("adBannerIdShown", value);
		getEditor().commit();
	}

	// -- Supports for CUSTOM UPDATE ---------------------------------------------
	// enabled --
	
	public boolean getUseUpdateCustomFolder() {
		
		// Falls back to UPDATE_USE_CUSTOM_FOLDER (false).
		return getSettings().getBoolean("update_use_custom_folder", UPDATE_USE_CUSTOM_FOLDER);
	}

	public void setUseUpdateCustomFolder(boolean value) {
		
		getEditor().putBoolean("update_use_custom_folder", value);
		getEditor().commit();
	}

	// custom path --
	
	public String getUpdateCustomFolderPath() {
		
		// Falls back to UPDATE_CUSTOM_FOLDER_PATH, "/mnt/sdcard/", when no path was stored.
		return getSettings().getString("update_custom_folder_path", UPDATE_CUSTOM_FOLDER_PATH);
	}
	
	public void setUpdateCustomFolderPath(String path) {
		
		getEditor().putString("update_custom_folder_path", path);
		getEditor().commit();
	}

	
	// relayServerAddress (String) -----------------------------------------------
	
	public String getRelayServerAddress() {
		// Returns the built-in host name when no address was stored.
		return getSettings().getString("relayServerAddress", "relay-server.example");
	}
	
	public void setRelayServerAddress(String value) {
		
		getEditor().putString("relayServerAddress", value);
		getEditor().commit();
	}
	
	// relayServerPort (String) -----------------------------------------------
	
	public String getRelayServerPort() {
		// The port is kept as a String defaulting to "1433", so callers must parse it themselves.
		return getSettings().getString("relayServerPort", "1433");
	}
	
	public void setRelayServerPort(String value) {
		
		getEditor().putString("relayServerPort", value);
		getEditor().commit();
	}

	
	// -- User profile ---------------------------------------------
	// name --
	
	public String getUserRegistrationName() {
			
		// Name, mail and phone each read as an empty string when unset.
		return getSettings().getString("user_registration_name", "");
	}
	
	public void setUserRegistrationName(String name) {
		
		getEditor().putString("user_registration_name", name);
		getEditor().commit();
	}
	// mail --
	
	public String getUserRegistrationMail() {
		
		return getSettings().getString("user_registration_mail", "");
	}
		
	public void setUserRegistrationMail(String mail) {
		
		getEditor().putString("user_registration_mail", mail);
		getEditor().commit();
	}

	// phone --
	
	public String getUserRegistrationPhone() {
		
		return getSettings().getString("user_registration_phone", "");
	}
		
	public void setUserRegistrationPhone(String phone) {
		
		getEditor().putString("user_registration_phone", phone);
		getEditor().commit();
	}

	// Complete --
	
	public boolean getUserRegistrationComplete() {
		
		// Falls back to USER_REGISTRATION_COMPLETE (false).
		return getSettings().getBoolean("user_registration_complete", USER_REGISTRATION_COMPLETE);
	}
			
	public void setUserRegistrationComplete(boolean complete) {
		
		getEditor().putBoolean("user_registration_complete", complete);
		getEditor().commit();
	}

	
	//-- last_backup_password (string) -----------------------------------------------

	public String getLastBackupPassword() {
		// Reads an empty string when no password was stored.
		return getSettings().getString("last_backup_password", "");
	}
	
	public void setLastBackupPassword(String password) {
		getEditor().putString("last_backup_password", password);
		getEditor().commit();
	}
		
	public boolean getCheckHWCompatibility() {
		// Defaults to true; only a getter is defined here.
		return getSettings().getBoolean("checkHWCompatibility", true);
	}



	// -- Chart power axis --

	public boolean getChartPowerYAxisScaleAuto() {

		// Defaults to false when the key was never written.
		return getSettings().getBoolean("chart_power_y_axis_scale_auto", false);
	}
	
	
	
	// -- Installation wizard --
	public boolean getInstallationWizardComplete() {

		// Reads false until setInstallationWizardComplete(true) has been called.
		return getSettings().getBoolean("installationWizardComplete", false);
	}

	public void setInstallationWizardComplete(boolean complete) {

		getEditor().putBoolean("installationWizardComplete", complete);
		getEditor().commit();
	}
	
	// -- Connection configuration import --
	public boolean isConnectionConfigurationNeedImport() {
		
		// Defaults to true, so an import is pending until the flag is cleared.
		return getSettings().getBoolean("connectionConfigurationNeedImport", true);
	}
	
	/**
	 * Storing false ends the pending state that the getter reports by default.
	 */
	public void setConnectionConfigurationNeedImport(boolean needImport) {
		
		getEditor().putBoolean("connectionConfigurationNeedImport", needImport);
		getEditor().commit();
	}

	
	
	// ------------------------------------------------------------------------------------------------------------------
	// red cap 
	private  final static String KEY_RED_CAP_ICON_PREFIX = "rc_plug_icon";
	private  final static String KEY_POWER_REDUCER_ICON = "power_reducer_icon";
	private  final static String KEY_POWER_REDUCER_DESCRIPTION = "power_reducer_description";
	
	private  final static String KEY_RELAY_ICON = "relay_icon";
	private  final static String KEY_RELAY_DESCRIPTION = "relay_description";
	
	/**
	 * Each plug's icon gets its own key, built from the prefix plus the decimal index; e.g. index
	 * 2 stores under "rc_plug_icon2" and index -1 under "rc_plug_icon-1".
	 */
	public void setRedCapPlugIcon(int redCapIndex, String resourceIconName) {
		
		getEditor().putString(KEY_RED_CAP_ICON_PREFIX + String.valueOf(redCapIndex), resourceIconName);
		getEditor().commit();
	}
	public String getRedCapPlugIcon(int redCapIndex) {
		// Returns "plug" for any index whose icon was never set.
		return getSettings().getString(KEY_RED_CAP_ICON_PREFIX + String.valueOf(redCapIndex), "plug");
	}

	public void setPowerReducerIcon(String resourceIconName) {
		
		getEditor().putString(KEY_POWER_REDUCER_ICON, resourceIconName);
		getEditor().commit();
	}
	public String getPowerReducerIcon() {
		// Defaults to the icon name "power_reducer".
		return getSettings().getString(KEY_POWER_REDUCER_ICON, "power_reducer");
	}
	
	public void setPowerReducerDescription(String powerReducerDescription) {
		
		getEditor().putString(KEY_POWER_REDUCER_DESCRIPTION, powerReducerDescription);
		getEditor().commit();
	}
	public String getPowerReducerDescription() {
		// Returns null, not an empty string, when no description was stored, so callers must
		// handle null.
		return getSettings().getString(KEY_POWER_REDUCER_DESCRIPTION,  null);
	}
	
	
	public void setRelayIcon(String resourceIconName) {
		
		getEditor().putString(KEY_RELAY_ICON, resourceIconName);
		getEditor().commit();
	}
	public String getRelayIcon() {
		// Defaults to the icon name "plug", the same default the per-index plug icons use.
		return getSettings().getString(KEY_RELAY_ICON, "plug");
	}
	public void setRelayDescription(String relayDescription) {
		
		getEditor().putString(KEY_RELAY_DESCRIPTION, relayDescription);
		getEditor().commit();
	}
	public String getRelayDescription() {
		// Like the power reducer description, this reads null when unset.
		return getSettings().getString(KEY_RELAY_DESCRIPTION,  null);
	}
	
	private  final static String KEY_LAST_DISPLAYED_ADV_CAMPAIGN_ID = "last_displayed_adv_id";
	private  final static String KEY_ADV_DISPLAY_ACTIVE = "adv_display_active";
	
	public int getLastDisplayedAdvId() {
		// Reads 0 when no campaign id was stored.
		return getSettings().getInt(KEY_LAST_DISPLAYED_ADV_CAMPAIGN_ID, 0);
	}
	public void setLastDisplayedAdvId(int id) {
		getEditor().putInt(KEY_LAST_DISPLAYED_ADV_CAMPAIGN_ID, id);
		getEditor().commit();
	}
	
	public boolean isAdvDisplayActive() {
		// Defaults to true, so adv display stays active until setAdvDisplayActive(false) is
		// stored.
		return getSettings().getBoolean(KEY_ADV_DISPLAY_ACTIVE, true);
	}
	
	public void setAdvDisplayActive(boolean active) {
		getEditor().putBoolean(KEY_ADV_DISPLAY_ACTIVE, active);
		getEditor().commit();
	}

}
