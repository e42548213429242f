package com.beldelin.platform.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings: the manifest's meta-data named "Beldelin." and the setting's key.
 */
public class BeldelinConf {
	private static Bundle metaData = new Bundle();

	static void init(Context context) {
		try {
			Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (data != null) {
				metaData = data;
			}
		} catch (PackageManager.NameNotFoundException e) {
			BeldelinUtil.logd("BeldelinConf", e.getMessage());
		}
	}

	/** The setting, "" when it is not set. */
	public static String getParam(String key) {
		Object value = metaData.get("Beldelin." + key);
		return value == null ? "" : value.toString();
	}
}
