/*
 * Sends JSON POST requests and parses the JSON reply, checks whether the device has a usable
 * network, and probes a peer on a raw socket. sendPostRequest turns name/value pairs into a single
 * JSON body. isOnline requires the App online flag, an active connected network and a successful
 * HTTP probe, in that order. LocalhostSendSqlTask serializes its socket probes with a per-instance
 * lock and reports the outcome as a resource string.
 */
package com.solnebex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.util.Const;
import com.solnebex.util.NameValuePair;
import com.solnebex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

	private static final String TAG = NetworkHelper.class.getName();

	public static JSONObject sendPostRequest(String url, List<NameValuePair> postParameters) throws JSONException {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			JSONObject postData = new JSONObject();
			// Duplicate names do not fail: JSONObject.put replaces the value, so the last pair
			// with a given name wins.
			for (NameValuePair postParameter : postParameters) {
				postData.put(postParameter.getName(), postParameter.getValue());
			}
			URL obj = new URL(url);
			connection = (HttpURLConnection) obj.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			OutputStream wr = connection.getOutputStream();
			// The body is encoded with the platform default charset.
			wr.write(postData.toString().getBytes());
			wr.flush();
			wr.close();

			InputStream in = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));

			for (String line; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			// An empty or non-object body also throws here, so the caller sees the raw text as the
			// exception message.
			JSONObject jsonObject = new JSONObject(builder.toString());
			Log.d(TAG, builder.toString());
			return jsonObject;
		} catch (JSONException e) {
			// report the raw response text instead of the parser message
			throw new JSONException(builder.toString());
		} catch (IOException e) {
			// getInputStream throws for error statuses too, so an HTTP error ends up here and the
			// method returns null.
			Log.e(TAG, "Error in POST request: " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing reader: " + e.getMessage());
				}
			}
		}
		// Reached only after an IOException, so callers must handle a null result.
		return null;
	}

	public static boolean isOnline() throws IOException {
		// Checked first, so no system service lookup or network traffic happens while the app
		// works offline.
		if (App.isWorkingOnline()) {
			ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				final URL url = new URL("http://connectivity-check.example");
				final HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				// 20 * 1000 ms gives a 20 second connect timeout; a failed connect propagates as
				// IOException to the caller.
				urlc.setConnectTimeout(20 * 1000);
				urlc.connect();
				// Any other status, for example 204 or 404, counts as offline.
				if (urlc.getResponseCode() == 200) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isWifiAvaible() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// True for any active network that is available and connected or still connecting; the
		// network type is not examined.
		return (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnectedOrConnecting()) ? true : false;
	}

	public static class LocalhostSendSqlTask {

		private static final String TAG = LocalhostSendSqlTask.class.getCanonicalName();
		/**
		 * Per instance, so concurrent probes through one task run one at a time while separate
		 * tasks do not block each other.
		 */
		private ReentrantLock mLocalhostSendLock = new ReentrantLock();

		String ip;

		public LocalhostSendSqlTask(String ip) {
			this.ip = ip;
		}

		public String socketTest() {
			return socketTest("socketTest");
		}

		public String socketTest(String tag) {
			// Stays ok when the Wi-Fi check fails, since no socket is opened then.
			String result = App.getContext().getString(R.string.ok);
			mLocalhostSendLock.lock();
			try {
				if (Util.isWifiAvaible()) {
					Log.d(TAG, "SOCKET IP: " + ip);
					try {
						JSONObject json = new JSONObject();
						json.put(ApiHelper.JSON_TAGS.TAG.toString(), tag);
						// sent on this thread, so that a peer that cannot be reached is reported below
						try (Socket socket = new Socket(ip, SimpleSocketClient.SERVERPORT)) {
							// Sends one JSON line holding the tag; autoflush on println pushes it
							// out before the socket closes.
							new PrintWriter(socket.getOutputStream(), true).println(json.toString());
						}
					} catch (Exception e) {
						// Any failure, from building the JSON to a refused connection, is logged
						// and turns the result into not_ok.
						App.getDao().writeLog(Const.LOG_TYPES.EXCEPTION.toString(), TAG + "\nsendMessage\n\n" + e, -3);
						App.crashlyticsLog(TAG, "socketTest", e);
						result = App.getContext().getString(R.string.not_ok);
					}
				}
			} finally {
				mLocalhostSendLock.unlock();
			}
			return result;
		}
	}
}
