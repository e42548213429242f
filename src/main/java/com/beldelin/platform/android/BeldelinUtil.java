/*
 * Provides helpers for the platform server, device and preferences. A request goes from post onto
 * a single background thread, where postNow form-encodes the Bundle, posts it to the "url" setting
 * plus the path, and parses the answer as JSON. post then splits the answer into retcode, retmsg
 * and data and hands them to the callback through BeldelinToastUtil.handler on the main thread.
 * Callers that need the answer on their own thread, such as the order reporting, call postNow
 * directly.
 */
package com.beldelin.platform.android;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BeldelinUtil {

	/** An answer of the platform server: its retcode, retmsg and data. */
	interface Callback {
		void onResult(int retCode, String retMsg, JSONObject data);
	}

	/**
	 * Requests run one at a time in the order post was called, so a slow request delays every
	 * later one.
	 */
	private static final ExecutorService requests = Executors.newSingleThreadExecutor();

	public static void logd(String tag, String message) {
		// String.valueOf turns a null message into "null", so Log.d is not given null.
		Log.d(tag, String.valueOf(message));
	}

	public static JSONObject parseJson(String json) throws JSONException {
		return new JSONObject(json);
	}

	/** The string resource of that name, "" when there is none. */
	public static String getResourcesString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier gives 0 when no string resource of that name exists.
		return id == 0 ? "" : context.getString(id);
	}

	/** 0 without a SIM card, else the carrier: 1 China Mobile, 2 China Unicom, 3 China Telecom, 4 another. */
	public static int getSimType(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than ready, such as absent or locked, counts as no SIM card.
		if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
			return 0;
		}
		String operator = telephony.getSimOperator();
		if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
			return 1;
		} else if (operator.equals("46001") || operator.equals("46006")) {
			return 2;
		} else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
			return 3;
		}
		return 4;
	}

	/** Whether the signed-in account has a phone bound. */
	public static boolean isBindingPhoneForGame() {
		BeldelinEntity entity = Beldelin.getUserEntity();
		return entity != null && !entity.getMobile().isEmpty();
	}

	public static String getLocalAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void savePrefs(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** Whether this app's process is in front. */
	public static boolean isRunForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		for (int i = 0; processes != null && i < processes.size(); i++) {
			ActivityManager.RunningAppProcessInfo process = processes.get(i);
			if (process.pid == Process.myPid()) {
				// Only this process's entry decides the result. Any importance other than
				// foreground, such as visible, gives false.
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * Posts params to the platform server off the main thread; callback gets the answer on the
	 * main thread, or -1 when the server can't be reached.
	 */
	static void post(final String path, final Bundle params, final Callback callback) {
		requests.execute(new Runnable() {
			@Override
			public void run() {
				int retCode;
				String retMsg;
				JSONObject data;
				// Every failure, including an HTTP error status (getInputStream throws), a
				// non-JSON body or a missing retcode, becomes retCode -1 with the exception's
				// message.
				try {
					JSONObject answer = postNow(path, params);
					retCode = answer.getInt("retcode");
					retMsg = answer.optString("retmsg");
					// When data is absent or not an object, callbacks get an empty JSONObject,
					// never null.
					data = answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
				} catch (Exception e) {
					retCode = -1;
					retMsg = String.valueOf(e.getMessage());
					data = new JSONObject();
				}
				final int code = retCode;
				final String msg = retMsg;
				final JSONObject result = data;
				// With no callback the request is sent and its answer discarded, as role/submit
				// and push/report do.
				if (callback != null) {
					BeldelinToastUtil.handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(code, msg, result);
						}
					});
				}
			}
		});
	}

	/** Posts params to the platform server on this thread and gives its answer. */
	static JSONObject postNow(String path, Bundle params) throws Exception {
		Uri.Builder form = new Uri.Builder();
		for (String key : params.keySet()) {
			// Each value goes through String.valueOf, so an int price 100 becomes "100" and a null
			// value becomes "null".
			form.appendQueryParameter(key, String.valueOf(params.get(key)));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(BeldelinConf.getParam("url") + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		String query = form.build().getEncodedQuery();
		// An empty Bundle gives a null encoded query, which is sent as an empty body.
		out.write(query == null ? new byte[0] : query.getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		in.close();
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return parseJson(body.toString("UTF-8"));
	}
}
