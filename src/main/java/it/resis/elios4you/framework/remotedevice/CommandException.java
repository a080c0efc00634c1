package it.resis.elios4you.framework.remotedevice;

/**
 * A command got no valid reply from the device.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException() {
		super();
	}

	public CommandException(String message) {
		super(message);
	}
}
