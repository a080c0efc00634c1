package it.resis.elios4you.activities.relay;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;

/**
 * Only opened by the other screens so far: shows its title.
 */
public class ActivityRelayWeeklyScheduler extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTitle(getText(R.string.activity_relay_weekly_scheduler));
    }
}
