/*
 * connect() resolves the address from saved settings. A connector thread then opens the socket
 * while holding this object's lock, so every synchronized method blocks until the attempt ends.
 * Outside direct mode, the thread sends the PIN and must get OK before the state becomes
 * CONNECTED. Any failure is logged, closes the socket and sets DISCONNECTED, and notifyAll() then
 * wakes the waiters. The volatile state lets getState() be polled without the lock.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.content.Context;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP link to the device. connect() returns at once and a thread opens the socket; while it is
 * CONNECTING, the methods that use the socket or its streams wait for that thread to end. A reply
 * is made of CRLF lines closed by an empty line.
 */
public class SmartConnection {

	/**
	 * Milliseconds allowed for opening the socket. A slower device ends as DISCONNECTED.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	/**
	 * Milliseconds a single read may block. An expired read throws SocketTimeoutException, an
	 * IOException, out of read().
	 */
	private static final int READ_TIMEOUT = 3000;

	private final Context context;
	private volatile ConnectionState state = ConnectionState.DISCONNECTED;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private Thread connector;

	public SmartConnection(Context context) {
		this.context = context;
	}

	public void connect() throws ConnectionException {
		final ConnectionConfiguration configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(context);
		String deviceAddress = configuration.getDeviceAddress();
		int devicePort = configuration.getPort();
		// A static IP wins. Otherwise an empty device address goes to the relay server unless
		// relayMode is "off". For example, an empty address with relayMode null uses the relay
		// host and port.
		if (!configuration.isDirectMode()) {
			LocalSettings localSettings = Elios4youApplication.getInstance().getLocalSettings();
			if (configuration.getUseStaticIp())
				deviceAddress = configuration.getStaticAddress();
			else if (deviceAddress.isEmpty() && !"off".equals(configuration.getRelayMode())) {
				deviceAddress = localSettings.getRelayServerAddress();
				// A non-numeric relay port throws NumberFormatException out of connect() before
				// any thread starts.
				devicePort = Integer.parseInt(localSettings.getRelayServerPort());
			}
		}
		final String address = deviceAddress;
		final int port = devicePort;
		// For example, direct mode with no saved address fails here, and so does relayMode "off"
		// with none.
		if (address.isEmpty())
			throw new ConnectionException("No device address");

		// Set before the thread starts, so a caller that arrives before the thread sees CONNECTING
		// and waits.
		state = ConnectionState.CONNECTING;
		connector = new Thread("SmartConnection") {
			@Override
			public void run() {
				// Holding the lock for the whole attempt blocks every synchronized method until it
				// ends, not only those that call awaitConnection().
				synchronized (SmartConnection.this) {
					try {
						socket = new Socket();
						socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
						socket.setSoTimeout(READ_TIMEOUT);
						input = socket.getInputStream();
						output = socket.getOutputStream();
						if (!configuration.isDirectMode()) {
							// write() and read() pass awaitConnection() on this thread, because
							// its loop exempts the connector and the lock is re-entrant.
							write(("@pin " + configuration.getSecurityPin() + "\r").getBytes("US-ASCII"));
							if (!new String(read(), "US-ASCII").trim().equals("OK"))
								throw new ConnectionException("Security PIN refused");
						}
						state = ConnectionState.CONNECTED;
					} catch (Exception e) {
						LogBridge.d(SmartConnection.this, "Connection to " + address + ":" + port + " failed: " + e.getMessage());
						// Sets DISCONNECTED, which ends the waiting loop of every caller.
						disconnect();
					}
					// Wakes the threads in awaitConnection() whether the attempt succeeded or
					// failed.
					SmartConnection.this.notifyAll();
				}
			}
		};
		connector.start();
	}

	/**
	 * Waits while the state is CONNECTING, until the connect thread has ended; that thread itself
	 * goes on.
	 */
	private synchronized void awaitConnection() {
		while (state == ConnectionState.CONNECTING && Thread.currentThread() != connector) {
			try {
				// wait() releases the lock, which lets the connector thread enter if it has not
				// yet started its attempt.
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns at once, so the caller goes on without
				// waiting for the connection.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void disconnect() {
		// Not synchronized, so it can close the socket while another thread is blocked in read(),
		// which then throws.
		state = ConnectionState.DISCONNECTED;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	public ConnectionState getState() {
		return state;
	}

	public synchronized void flush() throws IOException {
		awaitConnection();
		output.flush();
	}

	public synchronized void clearInput() throws IOException {
		awaitConnection();
		// Discards only the bytes already buffered, not bytes still on the way.
		input.skip(input.available());
	}

	public synchronized void write(byte[] data) throws IOException {
		awaitConnection();
		output.write(data);
	}

	/**
	 * Returns one reply, its lines with their CRLF, without the closing empty line.
	 */
	public synchronized byte[] read() throws IOException, ConnectionException {
		awaitConnection();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Counts the bytes in the current line, not counting CR. For example, the bytes
		// "A=1\r\n\r\n" give "A=1\r\n". A bare \n also ends a line, and a \r is dropped wherever
		// it appears.
		int lineLength = 0;
		while (true) {
			int c = input.read();
			if (c < 0)
				throw new ConnectionException("Connection closed by the device");
			if (c == '\n') {
				// A line with no bytes ends the reply, so an empty line arriving first gives an
				// empty reply.
				if (lineLength == 0)
					return reply.toByteArray();
				reply.write('\r');
				reply.write('\n');
				lineLength = 0;
			} else if (c != '\r') {
				reply.write(c);
				lineLength++;
			}
		}
	}

	/**
	 * Not synchronized, but awaitConnection() takes the lock itself.
	 */
	public int getSocketSoTimeout() throws SocketException {
		awaitConnection();
		return socket.getSoTimeout();
	}

	public String getLocalAddress() {
		awaitConnection();
		return String.valueOf(socket.getLocalSocketAddress());
	}

	public String getRemoteAddress() {
		awaitConnection();
		return String.valueOf(socket.getRemoteSocketAddress());
	}
}
