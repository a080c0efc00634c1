package it.resis.elios4you.wizard;

import java.io.Serializable;

/**
 * Carried from page to page: what to do when the wizard is completed or cancelled, and the next
 * page.
 */
public class WizardConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ExitAction completeAction;
	private final ExitAction cancelAction;
	private Class<?> nextActivityClass;

	public WizardConfiguration(ExitAction completeAction, ExitAction cancelAction) {
		this.completeAction = completeAction;
		this.cancelAction = cancelAction;
	}

	public Class<?> getNextActivityClass() {
		return nextActivityClass;
	}

	public void setNextActivityClass(Class<?> nextActivityClass) {
		this.nextActivityClass = nextActivityClass;
	}
}
