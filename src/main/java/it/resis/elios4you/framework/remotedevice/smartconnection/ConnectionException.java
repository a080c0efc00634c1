package it.resis.elios4you.framework.remotedevice.smartconnection;

/**
 * The connection to the device cannot be opened or was lost.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
