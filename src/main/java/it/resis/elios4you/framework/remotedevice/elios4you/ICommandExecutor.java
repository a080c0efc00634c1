/*
 * Sends one text command to the device and returns its reply.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.remotedevice.CommandException;

public interface ICommandExecutor {
	String executeCommand(String command) throws CommandException;
}
