package it.resis.elios4you.activities.wizard.wifi;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;

/**
 * First page of the Wi-Fi wizard: the network the device is to join, with DHCP or a static IP. The
 * device is reached over the direct connection, and the next page sends it the settings.
 */
public class WizardE4UWiFiSelectType extends WizardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_wifi_select_type);
        setStatusBarTitle(getText(R.string.activity_wizard_wifi));
        wizardConfiguration.setNextActivityClass(ActivityWiFiWizardIndirectSendAndVerify.class);

        setOnWizardPageConfirmation(new OnWizardPageConfirmation() {
            @Override
            public boolean onWizardPageConfirmationOccurs() {
                ConnectionConfiguration.RemoteWiFiConfiguration wifi = ConnectionConfiguration.remoteWiFiConfiguration;
                wifi.ssid = ((EditText) findViewById(R.id.editTextSsid)).getText().toString().trim();
                wifi.password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
                wifi.useDHCP = ((CheckBox) findViewById(R.id.checkBoxDhcp)).isChecked();
                wifi.ip = wifi.useDHCP ? "" : ((EditText) findViewById(R.id.editTextIp)).getText().toString().trim();
                // an empty network name is not sent on
                if (wifi.ssid.isEmpty())
                    return true;

                // the settings go to the device over the direct connection
                ConnectionConfiguration configuration = new ConnectionConfiguration();
                configuration.loadFromSharedPreferences(getApplicationContext());
                configuration.setDirectMode(true);
                configuration.saveToSharedPreferences(getApplicationContext());
                DeviceManager.stopRemoteDevice();
                DeviceManager.startRemoteDevice();
                return false;
            }
        });
    }
}
