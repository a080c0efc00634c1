/*
 * Chooses the first real screen at launch, starts it and finishes at once. The chooser itself
 * never shows content.
 */
package it.resis.elios4you.activities.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectType;
import it.resis.elios4you.framework.environment.LocalSettings;

/**
 * The launcher: opens the energy monitor once the installation wizard is complete or in demo mode,
 * else the Wi-Fi wizard.
 */
public class ActivityStartupCheck extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activateCorrectActivity(this);
        // Finishing right after the start means that going back from the chosen screen does not
        // return to this empty one.
        finish();
    }

    public static Class<?> getCorrectActivityClass(Context context) {
        LocalSettings localSettings = Elios4youApplication.getInstance().getLocalSettings();
        // Either flag is enough. Demo mode opens the monitor even when the installation wizard is
        // unfinished.
        if (localSettings.getInstallationWizardComplete() || localSettings.getDemoModeEnabled())
            return ActivityEnergyMonitor.class;
        return WizardE4UWiFiSelectType.class;
    }

    public static void activateCorrectActivity(Context context) {
        // Public and static, so other code can route to the same choice of screen, e.g. after
        // settings change.
        context.startActivity(new Intent(context, getCorrectActivityClass(context)));
    }
}
