package com.beldelin.platform.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/** Push messages: receipt reports, notifications, and the callback of the app in front. */
public class BeldelinNoticeUtil {

	/** Receives version 2 messages while the app is in front. */
	public interface NoticeCallback {
		void onMessageRecived(String batchId, String ext, String appEvent);
	}

	public static NoticeCallback callback = null;

	private static final String CHANNEL_ID = "beldelin_push";

	/** Reports the message's receipt to the platform server. */
	public static void reportMsg(Context context, Bundle bundle) {
		BeldelinConf.init(context);
		BeldelinUtil.post("push/report", bundle, null);
	}

	/** Posts a notification that opens href when there is one, else the app. */
	public static void showNotification(Context context, String text, String href, String title, Bundle bundle) {
		Intent intent = TextUtils.isEmpty(href)
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(href));
		intent.putExtras(bundle);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setContentTitle(title).setContentText(text).setContentIntent(pending).setAutoCancel(true)
				.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat);
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
