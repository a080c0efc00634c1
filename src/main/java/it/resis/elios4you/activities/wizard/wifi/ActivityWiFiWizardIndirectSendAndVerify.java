/*
 * Pushes a security PIN and Wi-Fi settings to the remote device, switches the saved connection to
 * indirect mode, and then checks that the device answers on the new network. onCreate loads the
 * activity's ConnectionConfiguration and starts a background AsyncTask. doInBackground sends the
 * settings, changes and saves that shared configuration, polls the device and returns an
 * AssociationResult. onPostExecute turns that result into a message and picture, then either
 * enables confirmation (which offers a further wizard) or turns confirm into a repeat that leads
 * back to WizardE4UWiFiSelectType.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

import java.net.ConnectException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class ActivityWiFiWizardIndirectSendAndVerify extends WizardActivity {

	/**
	 * Outcome of the background task; onPostExecute picks the message and picture from it.
	 */
	private enum AssociationResult {
		DEVICE_NOT_FOUND, CONFIGURATION_NOT_SENT, DEVICE_RETURNED_TO_AP_MODE, NETWORK_ACTIVATION_ERROR, COMPLETE, EXCEPTION
	}

	private ImageView imageViewPicture;
	private TextView textViewWiFiCheckResponse;
	/**
	 * Loaded from shared preferences in onCreate; the background task changes it and saves it
	 * several times.
	 */
	private ConnectionConfiguration configuration;
	private WifiManager wifiManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_indirect_verify);

		configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(getApplicationContext());

		// With no next page and both buttons disabled, the user cannot leave the page until
		// onPostExecute decides the outcome.
		wizardConfiguration.setNextActivityClass(null);
		setConfirmButtonEnabled(false);
		setCancelButtonEnabled(false);

		imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		SystemUtilities.setImageViewLayerType(imageViewPicture);
		imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.wifi_wizard_search_wifi,
				0xFF000000, 0xFFEEEEEE));

		textViewWiFiCheckResponse = (TextView) findViewById(R.id.textViewWiFiCheckResponse);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		new SendWiFiConfigurationAndConnect().execute();
	}

	/**
	 * Returns a number in the inclusive range [aStart, aEnd], and throws if aStart exceeds aEnd.
	 * The width is computed in long so that wide int ranges do not overflow. Example for
	 * 10000..99999: range is 90000, nextDouble() in [0,1) times 90000 truncates to 0..89999, and
	 * adding 10000 gives 10000..99999.
	 */
	public static int getRandomInteger(int aStart, int aEnd) {
		Random aRandom = new SecureRandom();
		if (aStart > aEnd) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		long range = (long) aEnd - (long) aStart + 1;
		long fraction = (long) (range * aRandom.nextDouble());
		int randomNumber = (int) (fraction + aStart);
		return randomNumber;
	}

	/**
	 * Looks for a saved network whose SSID equals the scan result's SSID wrapped in double quotes,
	 * because WifiConfiguration stores SSIDs quoted. An entry whose comparison throws is skipped.
	 * The match is enabled with disableOthers set to true. Returns false when no saved network
	 * matches or when enabling fails.
	 */
	private boolean addNetworkAndActivate(ScanResult result) {
		WifiConfiguration wifiConfiguration = null;
		List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration cfg : cfgs) {
			try {
				if (cfg.SSID.equals("\"" + result.SSID + "\"")) {
					wifiConfiguration = cfg;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean networkEnabled = false;
		if (wifiConfiguration != null) {
			networkEnabled = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
		}

		return networkEnabled;
	}

	private enum FindDeviceResult {
		NOT_FOUND, FOUND
	}

	/**
	 * Restarts the remote device and then waits in two phases, each bounded by
	 * timeoutInMilliseconds. The first checks every second for CONNECTED; the second checks
	 * canTalk() every 500 ms. The total wait can therefore approach twice the timeout.
	 */
	private FindDeviceResult findDevice(int timeoutInMilliseconds) throws InterruptedException {
		DeviceManager.stopRemoteDevice();
		DeviceManager.startRemoteDevice();

		long t = System.currentTimeMillis();
		while (DeviceManager.getRemoteDevice().getConnection().getState() != ConnectionState.CONNECTED) {
			Thread.sleep(1000);
			if ((System.currentTimeMillis() - t) > timeoutInMilliseconds) {
				return FindDeviceResult.NOT_FOUND;
			}
		}

		long startT = System.currentTimeMillis();

		while ((System.currentTimeMillis() - startT) < timeoutInMilliseconds) {
			if (DeviceManager.getRemoteDevice().canTalk()) {
				return FindDeviceResult.FOUND;
			}
			Thread.sleep(500);
		}

		return FindDeviceResult.NOT_FOUND;
	}

	private class SendWiFiConfigurationAndConnect extends AsyncTask<Void, Integer, AssociationResult> {

		private static final int MAX_DISCOVERY_DURATION = 60000;
		/**
		 * Progress code that onProgressUpdate maps to the "seeking device" message.
		 */
		private static final int UPDATE_UI_DISCOVERY_START = 1;

		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case UPDATE_UI_DISCOVERY_START:
				textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_seeking_e4u));
				break;
			}
		}

		@Override
		protected AssociationResult doInBackground(Void... params) {
			boolean remoteDeviceConfigurationSentSuccesfully = false;
			String indirectModePIN = "";

			try {

				configuration.setDirectMode(false);

				try {
					// Keeps the device's current PIN if it parses to at least 10000. Otherwise, or
					// if reading or parsing fails (a non-numeric value makes Long.valueOf throw),
					// a fresh five-digit PIN is generated.
					indirectModePIN = DeviceManager.getRemoteDevice().getCommandHelper().getParameter("PIN");
					if (Long.valueOf(indirectModePIN) < 10000) {
						indirectModePIN = String.valueOf(getRandomInteger(10000, 99999));
					}

				} catch (Exception e) {
					indirectModePIN = String.valueOf(getRandomInteger(10000, 99999));
				}

				int numberOfRetries = 0;

				// The pre-increment makes this run at most twice (counter 1 and 2). Only
				// ConnectException is retried, with a 5-second pause after each failure. Any other
				// exception reaches the outer catch and ends as EXCEPTION.
				while (++numberOfRetries < 3) {
					try {
						DeviceManager.getRemoteDevice().getCommandHelper().setParameter("PIN", indirectModePIN);
						LogBridge.d(this, "Sent security PIN to device.");
						DeviceManager.getRemoteDevice().getCommandHelper()
								.setSetWiFiSettings(ConnectionConfiguration.remoteWiFiConfiguration);
						remoteDeviceConfigurationSentSuccesfully = true;
						LogBridge.d(this, "Sent WiFi configuration to device.");
						break;
					} catch (ConnectException e) {
						e.printStackTrace();
					}
					Thread.sleep(5000);
				}

				// settings sended succesfully?
				if (remoteDeviceConfigurationSentSuccesfully == false) {
					return AssociationResult.CONFIGURATION_NOT_SENT;
				}

				// The PIN is stored locally only after the device accepted it, so the app and the
				// device hold the same value.
				configuration.setSecurityPin(indirectModePIN);

				if (configuration.getRelayMode() == null) {
					configuration.setRelayMode("auto");
				}
				configuration.saveToSharedPreferences(getApplicationContext());

				// These address changes come after the save above. They are persisted by the later
				// saves following the restart.
				if (ConnectionConfiguration.remoteWiFiConfiguration.useDHCP == true) {
					configuration.setUseStaticIp(false);
					configuration.setDeviceAddress("");
				} else {
					configuration.setUseStaticIp(true);
					configuration.setDeviceAddress("");
					configuration.setStaticAddress(ConnectionConfiguration.remoteWiFiConfiguration.ip);
				}

				// Set before verification; onPostExecute clears it again for every result other
				// than COMPLETE.
				Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
				Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);

				LogBridge.d(this, "WiFi edit configuration (saved):");
				LogBridge.d(this, configuration.listAllParameters());

				// initialize the device
				DeviceManager.stopRemoteDevice();
				// Stops the remote device, pauses 10 seconds, then starts it again, before any LAN
				// check is made.
				Thread.sleep(10000);
				DeviceManager.startRemoteDevice();

				LogBridge.d(this, "Searching the device in LAN network...");
				// Relay mode is forced to "auto" here, overriding a non-null value the earlier
				// check kept.
				configuration.setRelayMode("auto");
				configuration.saveToSharedPreferences(getApplicationContext());

				try {
					// A failure here is only logged, so verification still goes ahead.
					DeviceManager.getDeviceConfiguration().invalidate();
					DeviceManager.getRemoteDevice().enableDataCollectors();
				} catch (Exception e) {
					e.printStackTrace();
				}

				configuration.saveToSharedPreferences(getApplicationContext());
				WifiManager wifiManager = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// If the phone is still on a network whose SSID contains "e4u" (any case), the
				// switch to the home network is treated as failed.
				if (wifiInfo.getSSID().toLowerCase().contains("e4u")) {
					// still connected to an e4u network
					return AssociationResult.NETWORK_ACTIVATION_ERROR;
				}

				// wait up to 30 seconds for the device to answer
				boolean ok = false;
				// Calls getAllParameters back to back with no pause, and stops at the first call
				// that does not throw. One call that blocks can push the total past the 30
				// seconds.
				long before = System.currentTimeMillis();
				while ((System.currentTimeMillis() - before) < 30000 && ok == false) {
					try {
						DeviceManager.getRemoteDevice().getCommandHelper().getAllParameters();
						ok = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (ok == false) {
					return AssociationResult.NETWORK_ACTIVATION_ERROR;
				} else {
					return AssociationResult.COMPLETE;
				}

			} catch (Exception e) {
				// Any exception not handled above, including an interruption of a sleep, ends the
				// task as EXCEPTION.
				LogBridge.d(this, e.getMessage());
			}

			return AssociationResult.EXCEPTION;
		}

		@Override
		protected void onPostExecute(AssociationResult result) {
			switch (result) {
			case CONFIGURATION_NOT_SENT:
				textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_settings_send_error_dialog_message));
				break;
			case DEVICE_NOT_FOUND:
				textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_failed));
				break;
			case EXCEPTION:
				textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_failed));
				break;
			case DEVICE_RETURNED_TO_AP_MODE:
				textViewWiFiCheckResponse.setText(getString(R.string.wifi_wizard_indirect_verify_failed_e4u_ap_mode));
				break;
			case NETWORK_ACTIVATION_ERROR:
				textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_network_error));
				break;
			case COMPLETE:
				imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.wifi_wizard_search_wifi_ok, 0xFF000000, 0xFFEEEEEE));

				setCancelButtonEnabled(false);
				setConfirmButtonEnabled(true);
				textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_success));
				textViewWiFiCheckResponse.setTextColor(0xFF48AC32);

				// On confirm, the cached device configuration is invalidated and the user is asked
				// whether to run the next wizard. "Yes" starts ActivityWizardTB00 with DO_NOTHING
				// exit actions and finishes this page. "No" takes the next page from
				// ActivityStartupCheck and advances with goNext.
				setOnWizardPageConfirmation(new OnWizardPageConfirmation() {

					@Override
					public boolean onWizardPageConfirmationOccurs() {
						try {
							DeviceManager.getDeviceConfiguration().invalidate();
						} catch (Exception e) {
						}

						AlertDialog.Builder tagSelectionDialogBuilder = new AlertDialog.Builder(
								ActivityWiFiWizardIndirectSendAndVerify.this);
						tagSelectionDialogBuilder.setMessage(getText(R.string.ta_wizard_request_message))
								.setPositiveButton(getText(R.string.activity_dialog_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												WizardConfiguration taWizardConfiguration = new WizardConfiguration(
														ExitAction.DO_NOTHING, ExitAction.DO_NOTHING);

												WizardActivity.startWizard(ActivityWiFiWizardIndirectSendAndVerify.this,
														ActivityWizardTB00.class, taWizardConfiguration);
												finish();
											}
										})
								.setNegativeButton(getText(R.string.activity_dialog_no),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												wizardConfiguration.setNextActivityClass(
														ActivityStartupCheck.getCorrectActivityClass(getBaseContext()));
												goNext();
											}
										});

						tagSelectionDialogBuilder.show();
						return true;
					}
				});

				// Invalidated again right away, so the device configuration is refreshed even
				// before the user confirms.
				try {
					DeviceManager.getDeviceConfiguration().invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}

			// Shared failure path: it shows the failure picture, clears the completion flag and
			// stops the remote device. It then enables both buttons and relabels confirm as
			// "repeat", so confirming returns to WizardE4UWiFiSelectType.
			if (result != AssociationResult.COMPLETE) {

				imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.wifi_wizard_search_wifi_fail, 0xFF000000, 0xFFEEEEEE));

				Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(false);
				DeviceManager.stopRemoteDeviceUIThreadSafe();

				setCancelButtonEnabled(true);
				setDisableConfirmationOnExit(true);
				setConfirmButtonEnabled(true);
				wizardConfiguration.setNextActivityClass(WizardE4UWiFiSelectType.class);
				setConfirmButtonText(getString(R.string.activity_dialog_repeat));
			}
		}
	}

}
