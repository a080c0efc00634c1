/*
 * Holds the local and remote addresses of a connection as plain strings. They are set and read
 * through accessors, with no checks.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

public class ConnectionInfo {

	private String localAddress;
	private String remoteAddress;

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
