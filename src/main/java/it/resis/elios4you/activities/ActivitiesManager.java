package it.resis.elios4you.activities;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the open screens, so that they can all be closed at once.
 */
public class ActivitiesManager {

	private static final ActivitiesManager instance = new ActivitiesManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivitiesManager getInstance() {
		return instance;
	}

	public synchronized void add(Activity activity) {
		activities.add(activity);
	}

	public synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every registered screen, on the UI thread of the given one.
	 */
	public synchronized void finishActivities(Activity caller) {
		for (final Activity activity : new ArrayList<Activity>(activities)) {
			caller.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		}
	}
}
