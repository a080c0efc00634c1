/*
 * States of a SmartConnection: DISCONNECTED at start and after failure, CONNECTING while its
 * thread opens the socket.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

public enum ConnectionState {
	DISCONNECTED, CONNECTING, CONNECTED
}
