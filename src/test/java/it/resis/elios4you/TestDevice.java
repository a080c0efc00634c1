package it.resis.elios4you;

import static org.junit.Assert.fail;

import device.DeviceStandIn;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;

import org.junit.rules.ExternalResource;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the device stand-in on a free loopback port and points the app's device link at it;
 * background tasks run inline. Afterwards the app is disposed and the stand-in stopped.
 */
public class TestDevice extends ExternalResource {

	public static final long WAIT = 60000;

	public DeviceStandIn standIn;

	@Override
	protected void before() throws Throwable {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		standIn = new DeviceStandIn(0);
		ConnectionConfiguration configuration = new ConnectionConfiguration();
		configuration.setDeviceAddress("127.0.0.1");
		configuration.setPort(standIn.getPort());
		configuration.saveToSharedPreferences(Elios4youApplication.getInstance());
		DeviceManager.stopRemoteDevice();
		DeviceManager.startRemoteDevice();
	}

	@Override
	protected void after() {
		Elios4youApplication.getInstance().dispose();
		try {
			standIn.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits for the "status" data set to hold the measure, then for one more whole poll; each wait
	 * fails the test after WAIT ms.
	 */
	public static void status(String measure, String value) throws InterruptedException {
		DataSet dataSet = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
		long end = System.currentTimeMillis() + WAIT;
		while (!value.equals(dataSet.getString(measure)))
			waitUntil(end, "the status data set to hold " + measure + "=" + value + " (holds " + dataSet.getString(measure) + ")");
		dataSet.addProperty("redcap_data", null);
		end = System.currentTimeMillis() + WAIT;
		while (dataSet.getString("redcap_data") == null)
			waitUntil(end, "one more whole poll of the status collector");
	}

	public static void waitUntil(long end, String condition) throws InterruptedException {
		if (System.currentTimeMillis() > end)
			fail("Waited " + WAIT + " ms for " + condition);
		Thread.sleep(50);
	}
}
