package com.beldelin.platform.android;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports store purchases to the platform server; one whose report fails is kept and sent again
 * by doUnFinishedPurchase.
 */
public class BeldelinOrderListUtil {
	private static BeldelinOrderListUtil instance = null;

	private final List<Bundle> unfinished = new ArrayList<Bundle>();

	public static synchronized BeldelinOrderListUtil getInstance(Context context) {
		if (instance == null) {
			BeldelinConf.init(context.getApplicationContext());
			instance = new BeldelinOrderListUtil();
		}
		return instance;
	}

	/** Reports the purchase on this thread; false when the server did not take it. */
	public synchronized boolean platFormPurchase(Bundle bundle) {
		try {
			if (BeldelinUtil.postNow("order/google", bundle).getInt("retcode") == 0) {
				return true;
			}
		} catch (Exception e) {
			BeldelinUtil.logd("BeldelinOrderListUtil", "platFormPurchase:" + e.getMessage());
		}
		unfinished.add(bundle);
		return false;
	}

	/** Sends the kept purchases again; those that fail again stay kept. */
	public synchronized void doUnFinishedPurchase() {
		List<Bundle> pending = new ArrayList<Bundle>(unfinished);
		unfinished.clear();
		for (Bundle bundle : pending) {
			platFormPurchase(bundle);
		}
	}
}
