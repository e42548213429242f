/*
 * Handles incoming Firebase push messages. Messages whose data has version "2" are copied into a
 * Bundle, saved to the "push_data" prefs under their batch id, and reported with
 * BeldelinNoticeUtil.reportMsg. They are then shown as a notification when the app is in the
 * background, or passed to BeldelinNoticeUtil.callback when it is in the foreground. Other
 * messages show a notification only while receiveMessages is true. onNewToken stores the token in
 * the "BeldelinUser" prefs, and getToken fetches the instance id asynchronously.
 */
package com.beldelin.platform.android.google;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinUtil;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Static switch set by setIsReceiverMsg. It gates only messages that are not version 2.
     */
    private static boolean receiveMessages = true;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BeldelinUtil.logd("beldelinMessagingService", "type:" + remoteMessage.getMessageType() + "  From: " + remoteMessage.getFrom() + ":Date:"+remoteMessage.getData());
        System.out.println("dfp_push:From: " + remoteMessage.getFrom() + ":Date:"+remoteMessage.getData());
        //判断当前是否要处理消息
        String version = "";
        // version stays empty when the key is absent, so such messages take the other branch.
        if(remoteMessage.getData().containsKey("version")) {
            version = "" + remoteMessage.getData().get("version");
        }
        if(!TextUtils.isEmpty(version) && "2".equals(version)) {
            // String concatenation turns a missing batch_id into "null". t and batchId below are
            // built the same way.
            String batchId = "" + remoteMessage.getData().get("batch_id");
            Bundle bundle = new Bundle();
            bundle.putString("status", "1");
            //服务器时间
            bundle.putString("t",""+remoteMessage.getData().get("t"));
            bundle.putString("batchId",""+remoteMessage.getData().get("batch_id"));
            bundle.putString("sign",remoteMessage.getData().get("sign"));
            //事件
            if(remoteMessage.getData().containsKey("app_event")) {
                bundle.putString("appEvent", remoteMessage.getData().get("app_event"));
            }
            if(remoteMessage.getData().containsKey("ext")) {
                bundle.putString("ext",remoteMessage.getData().get("ext"));
            }
            bundle.putString("isTest", remoteMessage.getData().get("is_test"));
            bundle.putString("deviceId", BeldelinUtil.getLocalAndroidId(this));
            bundle.putString("package", this.getPackageName());
            bundle.putString("version", "2");
            bundle.putString("pid", Beldelin.getProductId());
            if(remoteMessage.getData().containsKey("attach_path")) {
                bundle.putString("attachPath", remoteMessage.getData().get("attach_path"));
            }
            //保存应用内置
            BeldelinUtil.savePrefs(this, "push_data",batchId,remoteMessage.getData().toString());
            //上报服务器
            BeldelinNoticeUtil.reportMsg(this,bundle);

            //显示已收到通知
            String href = remoteMessage.getData().get("body");
            String title = remoteMessage.getData().get("title");

            //后台显示通知
            if(!BeldelinUtil.isRunForeground(this)) {
                // In the background, body becomes the notification text with an empty href.
                // receiveMessages is not checked on this branch.
                BeldelinNoticeUtil.showNotification(this, href, "", title, bundle);
            }else {
                //应用内
                if(BeldelinNoticeUtil.callback != null) {
                    // In the foreground nothing is shown, and the callback is skipped when it is
                    // null. ext and appEvent are null when the message lacked them.
                    BeldelinNoticeUtil.callback.onMessageRecived(batchId, bundle.getString("ext"), bundle.getString("appEvent"));
                }
            }
        }else {
            // Uses text, href and title directly, and passes an empty Bundle.
            String text = remoteMessage.getData().get("text");
            String href = remoteMessage.getData().get("href");
            String title = remoteMessage.getData().get("title");

            //后台显示通知
            if(receiveMessages) {
                BeldelinNoticeUtil.showNotification(this, text, href, title, new Bundle());
            }
        }
    }

    public static void setIsReceiverMsg(boolean receive) {
        receiveMessages = receive;
    }

        /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     *
     * @param s
     */
    @Override
    public void onNewToken(String s) {
        // 保存新的 token
        getSharedPreferences("BeldelinUser", Context.MODE_PRIVATE).edit().putString("devicetoken",s).apply();
    }

    /**
     * TokenCompleteListener gets the result together with the given listener once the instance id
     * request completes.
     */
    public static void getToken(Beldelin.DialogListener listener) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                new TokenCompleteListener(listener));
    }

}
