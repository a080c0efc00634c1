/*
 * Inflates a layout into a plain Dialog, walks its whole view tree and wires each view whose tag
 * is all digits to report that number to a single listener. Calling show again replaces the open
 * dialog.
 */
package it.resis.elios4you.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a layout as a pop-up menu. Each view with a numeric tag is the menu action of that number.
 */
public class PopUpDialogHelper {

	public interface OnDialogClickListener {
		void OnDialogClick(int action);
	}

	private OnDialogClickListener onDialogClickListener;
	private Dialog dialog;
	protected View view;

	public void setOnDialogClickListener(OnDialogClickListener listener) {
		onDialogClickListener = listener;
	}

	public void show(Activity activity, int layout) {
		// The previous dialog is closed before a new one is built, so repeated calls leave only
		// one on screen.
		dismiss();
		view = activity.getLayoutInflater().inflate(layout, null);
		bindActions(view);
		dialog = new Dialog(activity);
		dialog.setContentView(view);
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	private void bindActions(View v) {
		// A tag "3" becomes action 3, while a tag such as "a3" or "-1" is skipped, because the
		// pattern accepts digits only.
		if (v.getTag() != null && v.getTag().toString().matches("\\d+")) {
			final int action = Integer.parseInt(v.getTag().toString());
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					// The listener is read at click time, so one set after show still gets the
					// clicks.
					if (onDialogClickListener != null)
						onDialogClickListener.OnDialogClick(action);
				}
			});
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				bindActions(((ViewGroup) v).getChildAt(i));
	}
}
