/*
 * Builds a URL-encoded form holding the recipient, subject, body, file name and Base64 file. It
 * POSTs the form to the configured address plus "/sendFileTo". A status other than 200 becomes an
 * IOException, and the finally block disconnects on success and failure alike.
 */
package it.resis.elios4you.framework.webservices.utilities;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the web service to mail a file. The service's address is the "webServicesAddress" setting.
 */
public class SendFileTo {

	private final Context context;

	public SendFileTo(Context context) {
		this.context = context;
	}

	public void sendFileTo(String to, String subject, String body, byte[] fileData, String fileName) throws IOException {
		// The default empty address gives the bare "/sendFileTo", which new URL rejects with
		// MalformedURLException, an IOException.
		String address = PreferenceManager.getDefaultSharedPreferences(context).getString("webServicesAddress", "");
		// Every value is encoded, so '&' or '=' inside it cannot split the form. NO_WRAP keeps the
		// Base64 text free of line breaks.
		String form = "to=" + URLEncoder.encode(to, "UTF-8")
				+ "&subject=" + URLEncoder.encode(subject, "UTF-8")
				+ "&body=" + URLEncoder.encode(body, "UTF-8")
				+ "&fileName=" + URLEncoder.encode(fileName, "UTF-8")
				+ "&attachment=" + URLEncoder.encode(Base64.encodeToString(fileData, Base64.NO_WRAP), "UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(address + "/sendFileTo").openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(form.getBytes("UTF-8"));
			output.close();
			// getResponseCode() completes the request and reads the status line.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("The web service answered " + connection.getResponseCode());
		} finally {
			connection.disconnect();
		}
	}
}
