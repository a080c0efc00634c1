/*
 * On each poll, collect() fills one long-lived data set that getDataSet() hands out, so values
 * from earlier polls stay until clear(). Plug ids are learned from names of the form
 * "redcap_plug<N>_label" and kept in a sorted set across polls. clear() does not empty that set,
 * and each summary walks the ids in ascending order. Any exception in a poll is logged, and the
 * rest of that poll is skipped.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.utilities.LogBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The "status" collector: each poll reads the device's measures (@me0) into its data set, builds
 * the plug summary ("redcap_data", "total_plugs_power") and stores a reading in the data base. In
 * demo mode the measures come once from the demo data file, so that what is written into the data
 * set stays.
 */
public class StatusDataCollector extends DataCollector implements IDataSetCollector {

	private static final String PLUG_PREFIX = "redcap_plug";

	private final RemoteDevice device;
	private final DataSet dataSet = new DataSet();
	/**
	 * Sorted, so plugs appear in redcap_data by ascending id. Nothing here ever removes an id.
	 */
	private final TreeSet<Integer> plugIds = new TreeSet<Integer>();
	/**
	 * Makes the demo file load once, then again only after clear() resets it.
	 */
	private boolean demoDataLoaded = false;

	public StatusDataCollector(RemoteDevice device) {
		this.device = device;
	}

	@Override
	public DataSet getDataSet() {
		return dataSet;
	}

	@Override
	public void clear() {
		dataSet.clear();
		demoDataLoaded = false;
	}

	@Override
	protected void collect() {
		try {
			boolean demoMode = Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled();
			if (!demoMode) {
				String[] lines = device.executeRemoteCommand("@me0");
				// With no reply the data set stays as it was, and this poll adds no summary or
				// reading.
				if (lines == null)
					return;
				addMeasures(lines);
			} else if (!demoDataLoaded) {
				// The demo values are loaded once and then left alone, so later demo polls only
				// rebuild the summary from them.
				addMeasures(readDemoData());
				demoDataLoaded = true;
			}
			dataSet.addProperty("demo_mode", demoMode);

			JSONArray plugs = new JSONArray();
			int totalPlugsPower = 0;
			// Each plug's values are looked up under its prefix. For example, id 3 reads keys such
			// as redcap_plug3_power.
			for (int id : plugIds) {
				String prefix = PLUG_PREFIX + id + "_";
				JSONObject plug = new JSONObject();
				plug.put("id", id);
				plug.put("label", dataSet.getString(prefix + "label"));
				plug.put("state", dataSet.getInt(prefix + "state"));
				plug.put("mode", dataSet.getInt(prefix + "mode"));
				plug.put("power", dataSet.getInt(prefix + "power"));
				plug.put("online", dataSet.getBoolean(prefix + "online"));
				plug.put("schedulerMode", dataSet.getInt(prefix + "schedulerMode"));
				plug.put("rssi", dataSet.getInt(prefix + "rssi"));
				plugs.put(plug);
				// The total is the plain sum of each plug's power. For example, 100 and 250 give
				// 350.
				totalPlugsPower += dataSet.getInt(prefix + "power");
			}
			JSONObject redcapData = new JSONObject();
			redcapData.put("enabled", dataSet.getBoolean("redcap_enabled"));
			redcapData.put("plugs", plugs);
			dataSet.addProperty("redcap_data", redcapData.toString());
			dataSet.addProperty("total_plugs_power", totalPlugsPower);

			// A reading is stored on every poll that gets this far, demo polls included.
			DataBase.getInstance().addReading(dataSet.getFloat("consumedPower"), dataSet.getFloat("consumedPowerByPowerReducer"), totalPlugsPower);
		} catch (Exception e) {
			LogBridge.d(this, "Status collection failed: " + e);
		}
	}

	private void addMeasures(String[] lines) {
		for (String line : lines) {
			int separator = line.indexOf('=');
			// A value of 0 or less skips lines with no '=' and lines with an empty name.
			if (separator <= 0)
				continue;
			String name = line.substring(0, separator);
			dataSet.addProperty(name, line.substring(separator + 1));
			// For example, redcap_plug12_label gives id 12. A non-numeric middle throws
			// NumberFormatException, which ends the poll in collect()'s catch. Properties added
			// before that line stay in the set.
			if (name.startsWith(PLUG_PREFIX) && name.endsWith("_label"))
				plugIds.add(Integer.parseInt(name.substring(PLUG_PREFIX.length(), name.length() - "_label".length())));
		}
	}

	private String[] readDemoData() throws Exception {
		List<String> lines = new ArrayList<String>();
		// Reads the raw demo_data resource as UTF-8 lines, in the same name=value form as the
		// device reply.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				Elios4youApplication.getInstance().getResources().openRawResource(R.raw.demo_data), "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			lines.add(line);
		reader.close();
		return lines.toArray(new String[0]);
	}
}
