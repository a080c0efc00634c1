package it.resis.elios4you.activities.redcap;

import it.resis.elios4you.activities.PopUpDialogHelper;

/**
 * The menu of one plug: 0 off, 1 on, 2 automatic, 3 timer, 4 automatic settings, 5 scheduler,
 * 6 settings. The plug id and its row index are set before it is shown.
 */
public class PlugContextPopUpDialogHelper extends PopUpDialogHelper {

	public interface OnPlugDialogClickListener {
		void OnPlugDialogClick(int id, int viewIndex, int action);
	}

	public int id;
	public int viewIndex;

	public void setOnDialogClickListener(final OnPlugDialogClickListener listener) {
		setOnDialogClickListener(new OnDialogClickListener() {
			@Override
			public void OnDialogClick(int action) {
				listener.OnPlugDialogClick(id, viewIndex, action);
			}
		});
	}
}
