package it.resis.elios4you.wizard;

public interface OnWizardPageConfirmation {
	/**
	 * Returns true when the page has handled the confirmation itself, so the wizard does not go on.
	 */
	boolean onWizardPageConfirmationOccurs();
}
