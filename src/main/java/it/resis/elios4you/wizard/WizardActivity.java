/*
 * Each wizard page is an activity started with the shared configuration as a serializable extra.
 * goNext() starts the configuration's next page with that configuration and finishes the current
 * one. The buttons are wired inside setContentView, so a subclass must call it with a layout
 * holding both button ids before using any button setter. A page may take over confirmation
 * through OnWizardPageConfirmation and may skip the exit question.
 */
package it.resis.elios4you.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;

/**
 * A wizard page. Its layout holds the confirm and cancel buttons (layout wizard_buttons): confirm
 * goes on to the configuration's next page, cancel leaves the wizard after asking.
 */
public class WizardActivity extends BaseActivity {

	/**
	 * The intent extra key that carries the configuration from page to page.
	 */
	private static final String EXTRA_WIZARD_CONFIGURATION = "wizard_configuration";

	/**
	 * Read from the intent in onCreate. It falls back to a default when no configuration was
	 * passed.
	 */
	protected WizardConfiguration wizardConfiguration;

	private Button confirmButton;
	private Button cancelButton;
	/**
	 * When true, cancel closes the page at once without asking.
	 */
	private boolean disableConfirmationOnExit = false;
	/**
	 * Null by default, which makes confirm always go to the next page.
	 */
	private OnWizardPageConfirmation onWizardPageConfirmation;

	public static void startWizard(Activity activity, Class<?> firstPage, WizardConfiguration configuration) {
		activity.startActivity(new Intent(activity, firstPage).putExtra(EXTRA_WIZARD_CONFIGURATION, configuration));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wizardConfiguration = (WizardConfiguration) getIntent().getSerializableExtra(EXTRA_WIZARD_CONFIGURATION);
		// A page opened other than through startWizard still gets a configuration, one with two
		// DO_NOTHING actions.
		if (wizardConfiguration == null)
			wizardConfiguration = new WizardConfiguration(ExitAction.DO_NOTHING, ExitAction.DO_NOTHING);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// findViewById returns null when the layout lacks these ids, and the listener calls below
		// then throw.
		confirmButton = (Button) findViewById(R.id.buttonWizardConfirm);
		cancelButton = (Button) findViewById(R.id.buttonWizardCancel);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wizard moves on when there is no handler, or when the handler returns false.
				if (onWizardPageConfirmation == null || !onWizardPageConfirmation.onWizardPageConfirmationOccurs())
					goNext();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (disableConfirmationOnExit) {
					finish();
					return;
				}
				// Choosing no, or dismissing the dialog, leaves the page open.
				new AlertDialog.Builder(WizardActivity.this)
						.setMessage(getText(R.string.wizard_exit_confirmation))
						.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton(getText(R.string.activity_dialog_no), null)
						.show();
			}
		});
	}

	/**
	 * Opens the next page with this wizard's configuration; with none, the wizard is complete.
	 */
	public void goNext() {
		// Each page hands the same configuration on, so the configuration alone decides the page
		// order. With no next class, this page just closes.
		if (wizardConfiguration.getNextActivityClass() != null)
			startWizard(this, wizardConfiguration.getNextActivityClass(), wizardConfiguration);
		// Finishing after starting the next page means Back from that page does not return here.
		finish();
	}

	public void setConfirmButtonEnabled(boolean enabled) {
		confirmButton.setEnabled(enabled);
	}

	public void setCancelButtonEnabled(boolean enabled) {
		cancelButton.setEnabled(enabled);
	}

	public void setConfirmButtonText(String text) {
		confirmButton.setText(text);
	}

	public void setDisableConfirmationOnExit(boolean disable) {
		disableConfirmationOnExit = disable;
	}

	public void setOnWizardPageConfirmation(OnWizardPageConfirmation confirmation) {
		onWizardPageConfirmation = confirmation;
	}
}
