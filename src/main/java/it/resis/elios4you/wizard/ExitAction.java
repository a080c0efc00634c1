package it.resis.elios4you.wizard;

/**
 * What happens when a wizard ends.
 */
public enum ExitAction {
	DO_NOTHING
}
