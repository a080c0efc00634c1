/*
 * Base screen that stays registered with ActivitiesManager from creation to destruction, so that
 * finishActivities can close it.
 */
package it.resis.elios4you.activities;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivitiesManager.getInstance().add(this);
	}

	@Override
	protected void onDestroy() {
		ActivitiesManager.getInstance().remove(this);
		super.onDestroy();
	}

	public void setStatusBarTitle(CharSequence title) {
		setTitle(title);
	}
}
