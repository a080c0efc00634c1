/*
 * Turns each device operation into a text command and sends it through the executor, then checks
 * the reply. A setting must answer OK, and the parameter list is parsed from name=value lines. A
 * CommandException from the executor is swallowed and, like a null reply, becomes a
 * ConnectException whose message starts with the command text.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration.RemoteWiFiConfiguration;

import java.net.ConnectException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's commands, one each. A failed command, or a setting not answered with OK, is a
 * ConnectException.
 */
public class CommandHelper {

	private final ICommandExecutor executor;

	public CommandHelper(ICommandExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Every command goes through here, so a caller only ever handles ConnectException.
	 */
	private String execute(String command) throws ConnectException {
		String reply = null;
		try {
			reply = executor.executeCommand(command);
		} catch (CommandException e) {
		}
		// no reply, or none sent in demo mode
		if (reply == null)
			throw new ConnectException(command + ": no reply");
		return reply;
	}

	/**
	 * Sends a setting and checks that the device answers OK.
	 */
	public void executeSetting(String command) throws ConnectException {
		String reply = execute(command);
		// trim() lets a reply such as "OK\r\n" pass, while any other text fails with the reply in
		// the message.
		if (!reply.trim().equals("OK"))
			throw new ConnectException(command + ": " + reply);
	}

	public Map<String, String> getAllParameters() throws ConnectException {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		// The reply is split on CRLF. For example, "a=1\r\nb=x=y" gives a→1 and b→x=y, because
		// only the first '=' splits a line. A later duplicate name overwrites the earlier one, and
		// insertion order is kept.
		for (String line : execute("@par").split("\r\n")) {
			int separator = line.indexOf('=');
			// Skips lines with no '=' and lines with an empty name ('=' at index 0).
			if (separator > 0)
				parameters.put(line.substring(0, separator), line.substring(separator + 1));
		}
		return parameters;
	}

	public String getParameter(String name) throws ConnectException {
		// Reads the whole list from the device on every call, bypassing any cache. Returns null
		// when the name is absent.
		return getAllParameters().get(name);
	}

	public void setParameter(String name, String value) throws ConnectException {
		executeSetting("@par " + name + "=" + value);
	}

	public void setSetWiFiSettings(RemoteWiFiConfiguration configuration) throws ConnectException {
		// The fields are joined with ';' as given, with no escaping, and DHCP is sent as 1 or 0.
		executeSetting("@wif " + configuration.ssid + ";" + configuration.password + ";"
				+ (configuration.useDHCP ? "1" : "0") + ";" + configuration.ip);
	}

	/**
	 * action: 0 off, 1 on, 2 automatic, 3 timer.
	 */
	public void relaySwitchTo(int action) throws ConnectException {
		executeSetting("@rel " + action);
	}

	public void setPowerReducerBoostRaw(int value1, int value2) throws ConnectException {
		executeSetting("@prb " + value1 + " " + value2);
	}
}
