/*
 * Preference screen base that, like BaseActivity, stays registered with ActivitiesManager while it
 * exists.
 */
package it.resis.elios4you.activities;

import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {

	/**
	 * When set, the application's process ends with this screen.
	 */
	protected boolean exitApplicationOnDestroy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivitiesManager.getInstance().add(this);
	}

	@Override
	protected void onDestroy() {
		ActivitiesManager.getInstance().remove(this);
		super.onDestroy();
		// The process is killed only after unregistering and super.onDestroy, so the screen's own
		// teardown runs first.
		if (exitApplicationOnDestroy)
			Process.killProcess(Process.myPid());
	}

	public void setStatusBarTitle(CharSequence title) {
		setTitle(title);
	}
}
