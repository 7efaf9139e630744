/*
 * Sends the GCM registration id to Utils.SERVER_URL as a form POST, together with the device id,
 * the e-mail and the stored user id. The outcome is kept in GCMRegistrar's registered-on-server
 * flag. post is the transport used by register. unregister only clears the flag.
 */
package com.taldavo.carpooling;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the app server (registergcm.php) which GCM registration id belongs to the signed-in user.
 * register blocks, so it runs on a worker thread (GCMIntentService, or GCMActivity's thread).
 */
final class ServerUtilities {

	static void register(Context context, String imei, String email, String regId) {
		Log.i(Utils.TAG, "registering device (regId = " + regId + ")");
		Utils.displayMessage(context, "Registering device on the server");
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The user id is read from the default preferences key "userid". When that key is missing
		// the value is null, and post sends it as an empty value.
		params.put("user_id", PreferenceManager.getDefaultSharedPreferences(context).getString("userid", null));
		params.put("imei", imei);
		params.put("email", email);
		params.put("regId", regId);
		try {
			post(Utils.SERVER_URL, params);
			// The flag is set only after a 200 answer. If the post fails, GCMActivity.Register
			// sends the id again the next time it runs.
			GCMRegistrar.setRegisteredOnServer(context, true);
			Utils.displayMessage(context, "Device registered on the server");
		} catch (IOException e) {
			Log.e(Utils.TAG, "Failed to register on the server", e);
			Utils.displayMessage(context, "Could not register device on the server");
		}
	}

	static void unregister(Context context, String regId) {
		Log.i(Utils.TAG, "unregistering device (regId = " + regId + ")");
		// No request is sent here. Only the local flag is cleared, so the next Register sends the
		// existing id to the server again.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	/**
	 * POSTs the params form-encoded (a null value is sent empty). Any answer other than 200 is an
	 * IOException.
	 */
	private static void post(String endpoint, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Pairs are joined with & in insertion order, e.g.
			// user_id=7&imei=123&email=&regId=abc.
			if (body.length() > 0)
				body.append('&');
			body.append(param.getKey()).append('=');
			if (param.getValue() != null)
				body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		// The fixed streaming length uses the byte count rather than the character count, so
		// non-ASCII values still match the body that is sent.
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// Any status other than 200, even 201 or 204, becomes an IOException, which register
			// catches.
			int status = conn.getResponseCode();
			if (status != 200)
				throw new IOException("Post failed with error code " + status);
		} finally {
			conn.disconnect();
		}
	}
}
