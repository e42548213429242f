package com.beldelin.platform.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The SDK's confirm dialog: a title, a message, and a negative and a positive button.
 */
public class BeldelinDialog extends AlertDialog.Builder {

	public BeldelinDialog(Context context) {
		super(context);
	}
}
