/*
 * Stand-in for the energy monitor device: a TCP server on loopback that keeps the device's state
 * (measures, relay, power reducer, plugs, parameters, Wi-Fi settings), answers the device
 * protocol and changes its state on each command. It also serves as the relay server.
 *
 *   java stubs/device/DeviceStandIn.java PORT
 *
 * A command ends with CR; a reply is CRLF lines closed by an empty line. @pin checks the PIN
 * parameter. After @wif with a static IP (a loopback address such as 127.0.0.2) the stand-in also
 * answers at that address, on the same port.
 */
package device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {

	public final Map<String, String> measures = new ConcurrentSkipListMap<String, String>();
	public final Map<String, String> parameters = new ConcurrentSkipListMap<String, String>();
	public volatile String wifiSettings = "";

	private final List<ServerSocket> servers = new CopyOnWriteArrayList<ServerSocket>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final int port;

	public static void main(String[] args) throws Exception {
		DeviceStandIn device = new DeviceStandIn(Integer.parseInt(args[0]));
		System.out.println("Device stand-in listening on 127.0.0.1:" + device.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}

	public DeviceStandIn(int port) throws IOException {
		String[] values = {
				"consumedPower=1.25", "consumedPowerByPowerReducer=0.5",
				"power_reducer_enabled=1", "power_reducer_is_wireless=1", "power_reducer_online=1",
				"power_reducer_rssi=-60", "power_reducer_ssv=2", "power_reducer_boost_remaining=0",
				"power_reducer_boost_active=0", "power_reducer_load_warning=0",
				"relay_state=0", "relay_mode=0", "relay_ssv=0", "DisableRelayShow=0", "redcap_enabled=1" };
		for (String value : values)
			put(measures, value);
		addPlug(1, "Washing machine", 1, 0, 300, true);
		addPlug(2, "Dryer", 1, 1, 600, true);
		for (String value : new String[] { "PIN=24680", "ECP=", "PWM_MOD=0", "hardware_marking=E4U-MC1-R2" })
			put(parameters, value);
		this.port = listen(InetAddress.getLoopbackAddress(), port);
	}

	public void addPlug(int id, String label, int state, int mode, int power, boolean online) {
		String prefix = "redcap_plug" + id + "_";
		measures.put(prefix + "label", label);
		measures.put(prefix + "state", String.valueOf(state));
		measures.put(prefix + "mode", String.valueOf(mode));
		measures.put(prefix + "power", String.valueOf(power));
		measures.put(prefix + "online", online ? "1" : "0");
		measures.put(prefix + "schedulerMode", "0");
		measures.put(prefix + "rssi", "-50");
	}

	public int getPort() {
		return port;
	}

	/**
	 * Closes every listener and connection, as a device that stops answering.
	 */
	public void stop() throws IOException {
		for (ServerSocket server : servers)
			server.close();
		for (Socket client : clients)
			client.close();
	}

	private static void put(Map<String, String> map, String nameValue) {
		int separator = nameValue.indexOf('=');
		map.put(nameValue.substring(0, separator), nameValue.substring(separator + 1));
	}

	private int listen(InetAddress address, int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		servers.add(server);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						clients.add(client);
						new Thread() {
							@Override
							public void run() {
								serve(client);
							}
						}.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private void serve(Socket client) {
		try {
			InputStream input = client.getInputStream();
			OutputStream output = client.getOutputStream();
			StringBuilder command = new StringBuilder();
			int c;
			while ((c = input.read()) >= 0) {
				if (c != '\r') {
					command.append((char) c);
					continue;
				}
				String reply = answer(command.toString().trim());
				command.setLength(0);
				output.write((reply + "\r\n\r\n").getBytes("US-ASCII"));
				output.flush();
				if (reply.equals("ERR PIN"))
					break;
			}
			client.close();
		} catch (IOException e) {
			// connection closed
		}
	}

	synchronized String answer(String command) throws IOException {
		String[] words = command.split(" ", 2);
		String argument = words.length > 1 ? words[1] : "";
		String[] numbers = argument.split(" ");
		switch (words[0]) {
		case "@me0":
			return lines(measures);
		case "@par":
			if (argument.isEmpty())
				return lines(parameters);
			if (!argument.contains("="))
				return "ERR";
			put(parameters, argument);
			return "OK";
		case "@pin":
			return argument.equals(parameters.get("PIN")) ? "OK" : "ERR PIN";
		case "@wif":
			String[] fields = argument.split(";", -1);
			if (fields.length != 4 || fields[0].isEmpty() || (fields[2].equals("0") && fields[3].isEmpty()))
				return "ERR";
			wifiSettings = argument;
			if (fields[2].equals("0"))
				listen(InetAddress.getByName(fields[3]), port);
			return "OK";
		case "@rel":
			int action = Integer.parseInt(argument);
			if (action <= 1)
				measures.put("relay_state", String.valueOf(action));
			measures.put("relay_mode", String.valueOf(action <= 1 ? 0 : action - 1));
			return "OK";
		case "@prb":
			int value = Integer.parseInt(numbers[0]);
			measures.put("power_reducer_boost_remaining", String.valueOf(value == 1 ? 0 : value));
			measures.put("power_reducer_boost_active", value == 0xffff || value == 1 ? "0" : "1");
			if (value == 0xffff)
				measures.put("consumedPowerByPowerReducer", "0");
			if (value == 1)
				measures.put("power_reducer_ssv", "2");
			return "OK";
		case "@rcp":
			String prefix = "redcap_plug" + numbers[0] + "_";
			int plugAction = Integer.parseInt(numbers[1]);
			if (!measures.containsKey(prefix + "label"))
				return "ERR";
			if (plugAction <= 1)
				measures.put(prefix + "state", String.valueOf(plugAction));
			measures.put(prefix + "mode", String.valueOf(plugAction <= 1 ? 0 : plugAction - 1));
			return "OK";
		default:
			return "ERR";
		}
	}

	private static String lines(Map<String, String> map) {
		StringBuilder reply = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet())
			reply.append(reply.length() == 0 ? "" : "\r\n").append(entry.getKey()).append('=').append(entry.getValue());
		return reply.toString();
	}
}
