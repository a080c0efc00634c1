package it.resis.elios4you.framework.utilities;

import android.util.Log;

import it.resis.elios4you.Elios4youApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs to the Android log and keeps the lines for the log screen. With the USB log switch on, each
 * line is also appended to log.txt in the data export folder.
 */
public class LogBridge {

	private static final int MAX_LINES = 500;

	private static final List<String> lines = new ArrayList<String>();
	private static volatile boolean usbLogEnabled = false;

	public static void d(Object source, String message) {
		String tag = source.getClass().getSimpleName();
		String line = tag + ": " + message;
		Log.d(tag, String.valueOf(message));

		synchronized (lines) {
			lines.add(line);
			if (lines.size() > MAX_LINES)
				lines.remove(0);

			if (usbLogEnabled) {
				try {
					FileWriter writer = new FileWriter(new File(Elios4youApplication.getInstance().getLocalSettings().getDataExportFolder(), "log.txt"), true);
					writer.write(line + "\n");
					writer.close();
				} catch (IOException e) {
					Log.d(tag, "Cannot write the log file: " + e.getMessage());
				}
			}
		}
	}

	public static List<String> getLines() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}

	public static boolean isUsbLogEnabled() {
		return usbLogEnabled;
	}

	public static void setUsbLogEnabled(boolean enabled) {
		usbLogEnabled = enabled;
	}
}
