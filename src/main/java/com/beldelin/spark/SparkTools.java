package com.beldelin.spark;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SparkTools
{
	/** The game object whose scripts receive the bridge's messages. */
	public static final String GAME_OBJECT = "SparkSDK";

	/**
	 * The application's manifest meta-data under key, as a string; "" when it is absent.
	 */
	public static String GetPackageMetaData(String key)
	{
		try {
			ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
					UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? "" : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean IsNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	/**
	 * Sends method to the game with its key/value pairs as a JSON object.
	 */
	public static void UnitySendMessage(String method, Object... keyValues)
	{
		JSONObject message = new JSONObject();
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				message.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
			}
		} catch (JSONException e) {
		}
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message.toString());
	}
}
