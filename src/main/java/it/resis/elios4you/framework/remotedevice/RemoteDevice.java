/*
 * Sends text commands to a device over a SmartConnection and returns the replies as strings, and
 * also holds a map of named data collectors and a property map. connect() replaces any previous
 * connection. executeCommand reuses that connection and reconnects on demand. It appends a
 * carriage return, writes ASCII bytes, reads one reply and records success or failure in the
 * global "communication_failure" property. executeRemoteCommand and canTalk wrap it, reporting
 * failure as null or false instead of an exception.
 */
package it.resis.elios4you.framework.remotedevice;

import android.content.Context;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.devices.IConfiguration;
import it.resis.elios4you.framework.remotedevice.connectivity.ConnectionInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.ICommandExecutor;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionException;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.remotedevice.smartconnection.SmartConnection;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Commands, connect and disconnect are serialized on commandLock. Consecutive failures are
 * counted, and a failure counter above the limit forces a disconnect. In demo mode nothing is sent.
 */
public abstract class RemoteDevice implements ICommandExecutor {
	
	/**
	 * With a limit of 2, the third failure in a row (count 3 > 2) forces a disconnect and resets
	 * the count to 0.
	 */
	private static final int MAX_FAILED_COMMUNICATIN_ATTEMPTS = 2;
	private volatile int failedCommunicationAttempts = 0;

	/**
	 * Milliseconds without a successful command after which "communication_failure" is set to
	 * true.
	 */
	private static final int CONNECTION_FAILURE_ALERT_WAIT = 7000;
	
	protected IConfiguration staticConfiguration;
	
	private SmartConnection connection = null;
	
	private volatile boolean running = false;

	protected Context context;

	/**
	 * Time in ms of the last successful command. It starts at 0, so a failure before any success
	 * already exceeds the wait and raises the failure flag.
	 */
	protected long lastValidCommand = 0;
	
	/**
	 * Counts commands waiting for commandLock. It is used only for the queue log line.
	 */
	private volatile int commandQueueLength = 0;
	/**
	 * Guards the connection field and the write/read exchange. connect, disconnect and
	 * executeCommand all hold it, so no two exchanges overlap.
	 */
	private final Object commandLock = new Object();
	
	protected HashMap<String, DataCollector> dataCollectors = new HashMap<String, DataCollector>();

	protected HashMap<String, Object> properties = new HashMap<String, Object>();

	public RemoteDevice(Context context) {
		this.context = context;
	}

	/**
	 * Connect to the device
	 * 
	 */
	public void connect() {
		synchronized (commandLock) {
			// An existing connection is disconnected before it is replaced, so only one
			// SmartConnection is held.
			if (connection != null) {
				connection.disconnect();
			}
			
			connection = new SmartConnection(context);
			
			try {
				// Connect errors are only printed. running still becomes true, so isRunning
				// reports that connect() was called, not that the link is up.
				connection.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			running = true;
		}
	}

	/**
	 * Disconnect from the device
	 */
		public void disconnect() {
			synchronized (commandLock) {
				if (connection != null) {
					connection.disconnect();
					// With the field cleared, later executeCommand calls fail with "Connection is
					// null" until connect() is called again.
					connection = null;
				}
		
				running = false;
			}
		}
		
	public abstract String getSignature();

	public abstract void dispose();

	/**
	 * Starts every collector in dataCollectors; disableDataCollectors stops them the same way.
	 */
	public void enableDataCollectors() {
		for (DataCollector dataCollector : dataCollectors.values()) {
			dataCollector.start();
		}
	}

	public void disableDataCollectors() {
		for (DataCollector dataCollector : dataCollectors.values()) {
			dataCollector.stop();
		}
	}

	@Override
	public String executeCommand(String command) throws CommandException {

		// In demo mode this null is returned as is, without the CommandException that other
		// failures raise.
		String result = null;

		// Skip command if in demo
		if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled())
			return result;

		commandQueueLength++;
		if (commandQueueLength > 1)
			LogBridge.d(this, "Call queue: " + String.valueOf(commandQueueLength));
		
		synchronized (commandLock) {
			commandQueueLength--;

			try {
				try {
					if (connection == null) throw new CommandException("Connection is null");
		
					// Reconnect if disconnected
					if (connection.getState() == ConnectionState.DISCONNECTED) {
						// This branch lets the next call reopen a connection that the forced
						// disconnect below has closed.
						connection.connect();
	
						// wait for up to 3 seconds for a connection
						waitForConnection(3000);
	
						// The CommandException is caught by a handler below and counted as a
						// failed attempt, like an I/O error.
						if (connection.getState() != ConnectionState.CONNECTED) throw new CommandException("Connection state is NOT CONNECTED");
					}
		
					// Pending output is flushed and unread input is discarded before writing, so
					// the read that follows starts after this command.
					connection.flush();
					connection.clearInput();
					
					// add CR to the command
					command += "\r";
					
					// send command
					connection.write(command.getBytes("US-ASCII"));
					
					// read reply
					byte[] rawResponse = connection.read();
					// The reply is decoded with the platform default charset, while the command
					// was encoded as US-ASCII.
					String response = new String(rawResponse);

					// Comm test ok
					result = response;
					GlobalDataSet.getInstance().getDataSet().addProperty("communication_failure", false);
					
					// reset failure counters
					failedCommunicationAttempts = 0;
					lastValidCommand = System.currentTimeMillis() ;
					
				}
				catch (SocketTimeoutException e) {
					result = null;
					
					// incremet failed communication counter
					failedCommunicationAttempts++;

					String socketSoTimeoutRead = "";
					try {socketSoTimeoutRead = "(>" + String.valueOf(connection.getSocketSoTimeout()) + ")";} catch (SocketException e1) { }
					// The 500 ms pause runs while commandLock is held, so queued commands wait
					// too. An interrupt here leaves through the outer handler, which returns null.
					Thread.sleep(500);

					LogBridge.d(this, "*** Socket timeout " + socketSoTimeoutRead);
					LogBridge.d(this, "*** SocketTimeoutException, failedCommunicationAttempts: " + String.valueOf(failedCommunicationAttempts));				
				}
				catch (ConnectionException e) {
					result = null;
					
					// incremet failed communication counter
					failedCommunicationAttempts++;

					LogBridge.d(this, "*** ConnectionException, failedCommunicationAttempts: " + String.valueOf(failedCommunicationAttempts));
					Thread.sleep(500);
				}
				catch (Exception e) {
					result = null;
					
					// incremet failed communication counter
					failedCommunicationAttempts++;
		
					LogBridge.d(this, "*** Exception, failedCommunicationAttempts: " + String.valueOf(failedCommunicationAttempts));
				}
		
				// after more than MAX_FAILED_COMMUNICATIN_ATTEMPTS failed attempts force a disconnection
				if (failedCommunicationAttempts > MAX_FAILED_COMMUNICATIN_ATTEMPTS) {
					// Errors from disconnect are ignored, and the counter is reset only when
					// disconnect returns normally.
					try {
						LogBridge.d(this, "*** forcing disconnection...");
						
						connection.disconnect();
						
						failedCommunicationAttempts = 0;
					} catch (Exception e) {} 
						
				}
				
				// Flag a communication failure when no valid command was received for a while
				if (System.currentTimeMillis() - lastValidCommand > CONNECTION_FAILURE_ALERT_WAIT) {
					// Example: a last success at t and a failure at t+8000 ms gives 8000 > 7000,
					// so the flag is set. The next success sets it back to false.
					GlobalDataSet.getInstance().getDataSet().addProperty("communication_failure", true);
				}
			} catch (InterruptedException e) {
				// An interrupt returns null directly instead of throwing CommandException.
				return null;
			}
		}
		
		// Every failure path leaves result null, so the caller gets a CommandException only after
		// the lock is released.
		if (result ==  null)
			throw new CommandException();

		return result;
	}

	/**
	 * Polls every 250 ms until the state is CONNECTED or the timeout passes; with 3000 that is
	 * about 12 checks. It never throws, so the caller checks the state itself.
	 */
	private void waitForConnection(long timeout) {
		try {
			long t0 = System.currentTimeMillis();

			while ((System.currentTimeMillis() - t0) < timeout) {
				if (connection.getState() == ConnectionState.CONNECTED)
					break;

				Thread.sleep(250);
			}
		} catch (Exception e) {
		}
	}

	public String[] executeRemoteCommand(String command) {
		String[] result = null;

		try {
			String rawResponse = executeCommand(command);
			// Splits the reply on CRLF into lines. Any exception, including the null reply
			// returned in demo mode, leaves result null.
			result = rawResponse.split("\\r\\n");
		} catch (Exception e) {
		}

		return result;
	}

	public IConfiguration getStaticConfiguration() {
		return staticConfiguration;
	}

	public SmartConnection getConnection() {
		return connection;
	}

	public boolean isRunning() {
		return running;
	}

	public ConnectionInfo getConnectionInfo() {
		// Reads the addresses from the current connection, so connect() must have been called and
		// not followed by disconnect().
		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.setLocalAddress(connection.getLocalAddress());
		connectionInfo.setRemoteAddress(connection.getRemoteAddress());
		
		return connectionInfo;
	}
	
	public abstract CommandHelper getCommandHelper();

	public void setUpdateSpeed(DataCollector.UpdateSpeed updateSpeed) {
		// Applies the same update speed to every registered collector.
		for (DataCollector dataCollector : dataCollectors.values()) {
			dataCollector.setUpdateUpdateSpeed(updateSpeed);
		}
	}
	
	public void clearDataCollectors() {
		for (DataCollector dataCollector : dataCollectors.values()) {
			dataCollector.clear();
		}
	}
	
	public DataCollector getDataCollector(String name) {
		return dataCollectors.get(name);
	}
	
	/**
	 * Check if the device can respond to data requests (talk to you)
	 */
	public boolean canTalk() {
		
		// True only when the command gets a non-null reply, so it is always false in demo mode.
		return executeRemoteCommand("@me0") == null ? false : true;
	}
	
	public abstract HardwareCompatibility getCompatibility(Context context) throws ConnectException;

	// Generic Device properties data --------------------------------------------------------------------------------------------------------------
	
	public  Object getProperty(String key) {
       	// Returns null for a key that was never stored.
       	return properties.get(key);
	}
}
