package it.resis.elios4you.activities.relay;

import android.app.Activity;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.PopUpDialogHelper;

/**
 * The relay menu: 0 off, 1 on, 2 automatic, 3 timer, 4 automatic settings, 5 scheduler, 6 icon.
 * In demo mode the switching actions 0 to 3 are disabled.
 */
public class RelayContextPopUpDialogHelper extends PopUpDialogHelper {

	private final Activity activity;

	public RelayContextPopUpDialogHelper(Activity activity) {
		this.activity = activity;
	}

	public void show(boolean demoMode) {
		show(activity, R.layout.dialog_relay_context);
		for (int action = 0; action <= 3; action++)
			view.findViewWithTag(String.valueOf(action)).setEnabled(!demoMode);
	}
}
