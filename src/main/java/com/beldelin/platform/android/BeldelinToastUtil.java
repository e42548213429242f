/*
 * Shows toasts and one progress dialog at a time, and shares a main-thread handler that other
 * classes use to deliver results.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class BeldelinToastUtil {
	/** Runs on the main thread. */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Only one dialog is tracked. showProgressDialog dismisses the current one first, so an older
	 * dialog is never left unreachable.
	 */
	private static ProgressDialog progressDialog = null;

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showProgressDialog(Activity activity, String title, String message) {
		hideProgressDialog();
		progressDialog = ProgressDialog.show(activity, title, message);
	}

	public static void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
