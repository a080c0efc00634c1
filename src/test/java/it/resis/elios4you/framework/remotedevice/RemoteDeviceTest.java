package it.resis.elios4you.framework.remotedevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import device.DeviceStandIn;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.TestDevice;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {

	@Rule
	public TestDevice testDevice = new TestDevice();

	private DeviceStandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = testDevice.standIn;
	}

	@Test
	public void commandsGetTheDevicesReplies() throws Exception {
		RemoteDevice device = DeviceManager.getRemoteDevice();
		assertTrue(device.canTalk());
		assertEquals("OK\r\n", device.executeCommand("@rel 1"));
		assertEquals("1", standIn.measures.get("relay_state"));
		assertArrayEquals(new String[] { "ECP=", "PIN=24680", "PWM_MOD=0", "hardware_marking=E4U-MC1-R2" }, device.executeRemoteCommand("@par"));
		assertEquals("24680", device.getCommandHelper().getAllParameters().get("PIN"));
		assertEquals("E4U-MC1-R2", DeviceManager.getDeviceConfiguration().getParameter("hardware_marking").getValue());
		// An unknown parameter name gives null rather than an exception.
		assertNull(DeviceManager.getDeviceConfiguration().getParameter("NO_SUCH_PARAMETER"));
		assertEquals(HardwareCompatibility.COMPATIBLE, device.getCompatibility(Elios4youApplication.getInstance()));
	}

	@Test
	public void aSilentDeviceFailsAndIsDisconnectedOnTheThirdFailure() throws Exception {
		RemoteDevice device = DeviceManager.getRemoteDevice();
		device.disableDataCollectors();
		device.executeCommand("@me0");
		assertFalse(GlobalDataSet.getInstance().getDataSet().getBoolean("communication_failure"));

		standIn.stop();
		// as if the last good reply was 8 s ago
		device.lastValidCommand = System.currentTimeMillis() - 8000;
		// The link must still be CONNECTED before each of the three attempts, and each attempt
		// must throw CommandException; only after the third does the state become DISCONNECTED.
		for (int attempt = 1; attempt <= 3; attempt++) {
			assertEquals(ConnectionState.CONNECTED, device.getConnection().getState());
			try {
				device.executeCommand("@me0");
				fail("no reply expected");
			} catch (CommandException expected) {
			}
		}
		assertEquals(ConnectionState.DISCONNECTED, device.getConnection().getState());
		assertTrue(GlobalDataSet.getInstance().getDataSet().getBoolean("communication_failure"));
		// Once disconnected, executeRemoteCommand gives null instead of throwing.
		assertNull(device.executeRemoteCommand("@me0"));
	}

	@Test
	public void demoModeSendsNothing() throws Exception {
		Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(true);
		RemoteDevice device = DeviceManager.getRemoteDevice();
		assertNull(device.executeCommand("@rel 1"));
		assertFalse(device.canTalk());
		assertEquals("0", standIn.measures.get("relay_state"));
	}

	@Test
	public void theSecurityPinIsAskedOutsideDirectMode() throws Exception {
		assertEquals(ConnectionState.DISCONNECTED, connectIndirect("11111"));
		assertEquals(ConnectionState.CONNECTED, connectIndirect("24680"));
		assertTrue(DeviceManager.getRemoteDevice().canTalk());
	}

	private ConnectionState connectIndirect(String pin) throws Exception {
		ConnectionConfiguration configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(Elios4youApplication.getInstance());
		configuration.setDirectMode(false);
		configuration.setSecurityPin(pin);
		configuration.saveToSharedPreferences(Elios4youApplication.getInstance());
		DeviceManager.stopRemoteDevice();
		DeviceManager.startRemoteDevice();
		DeviceManager.getRemoteDevice().disableDataCollectors();
		// The poll is bounded by TestDevice.WAIT, and each pass hands waitUntil the same deadline
		// and a message for the timeout.
		long end = System.currentTimeMillis() + TestDevice.WAIT;
		while (DeviceManager.getRemoteDevice().getConnection().getState() == ConnectionState.CONNECTING)
			TestDevice.waitUntil(end, "the device link to end CONNECTING");
		return DeviceManager.getRemoteDevice().getConnection().getState();
	}
}
