/*
 * The monitor screen. Its buttons open consumption details, application settings and installation
 * settings, and a receiver finishes it on command.
 */
package it.resis.elios4you.activities.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.settings.application.ActivityApplicationSettings;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;

/**
 * The main screen. It closes on the broadcast of
 * ActivityApplicationSettings.sendFinishBroadcastToMonitorActivity.
 */
public class ActivityEnergyMonitor extends BaseActivity {

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an intent whose "activity_command" extra equals "finish" closes the screen.
            // Other ACTION_MAIN broadcasts, including those without the extra, are ignored: the
            // literal's equals returns false for null.
            if ("finish".equals(intent.getStringExtra("activity_command")))
                finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_monitor);
        setStatusBarTitle(getText(R.string.app_name));
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app can close
        // the screen this way.
        registerReceiver(finishReceiver, new IntentFilter(Intent.ACTION_MAIN), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The receiver must be removed before the screen
        // is gone, or Android reports it as leaked.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    public void clickConsumptionDetails(View v) {
        startActivity(new Intent(this, ActivityConsumptionDetails.class));
    }

    public void clickApplicationSettings(View v) {
        startActivity(new Intent(this, ActivityApplicationSettings.class));
    }

    public void clickInstallationSettings(View v) {
        startActivity(new Intent(this, ActivityInstallationSettings.class));
    }
}
