/*
 * Feeds RemoteMessage objects straight into a created MessagingService and checks the side
 * effects. These are reports to the platform server, stored push data, posted notifications,
 * callbacks to the game and the saved device token. inFront decides whether this process counts as
 * foreground. It gives the shadow ActivityManager a single process entry that carries this pid.
 */
package com.beldelin.platform.android.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.spark.SparkSDK;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityConsole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MessagingService service;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        UnityConsole.launch();
        service = Robolectric.buildService(MessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Builds a version 2 message in which only batch_id varies; t, sign, app_event and version
     * reappear in the server report.
     */
    private static RemoteMessage version2(String batchId) {
        return new RemoteMessage.Builder("game@push").addData("version", "2").addData("batch_id", batchId).addData("t", "1700")
                .addData("sign", "s1").addData("app_event", "open_shop").addData("ext", "{\"tab\":2}").addData("is_test", "0")
                .addData("title", "Event").addData("body", "Double drop").build();
    }

    @Test
    public void version2MessagesAreReportedStoredAndShownOrHandedOn() throws Exception {
        // In the background, the message is reported, stored under its batch id in push_data, and
        // shown with its body as the text.
        inFront(false);
        service.onMessageReceived(version2("b1"));
        UnityConsole.settle();
        Map<String, String> report = UnityConsole.server().received.get(UnityConsole.server().received.size() - 1);
        assertEquals("push/report b1 1700 s1 open_shop 2", report.get("path") + " " + report.get("batchId") + " "
                + report.get("t") + " " + report.get("sign") + " " + report.get("appEvent") + " " + report.get("version"));
        // The report must carry a non-empty pid.
        assertFalse(report.get("pid").isEmpty());
        assertTrue(service.getSharedPreferences("push_data", 0).getString("b1", "").contains("batch_id=b1"));
        assertEquals("Double drop", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // In the foreground the callback gets batch id, ext and app event, and the notification
        // count stays at 1, so no second notification is posted.
        inFront(true);
        final List<String> received = new ArrayList<String>();
        BeldelinNoticeUtil.callback = (batchId, ext, appEvent) -> received.add(batchId + " " + ext + " " + appEvent);
        service.onMessageReceived(version2("b2"));
        assertEquals("[b2 {\"tab\":2} open_shop]", received.toString());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void otherMessagesShowWhileReceivingIsOn() {
        RemoteMessage message = new RemoteMessage.Builder("game@push").addData("text", "Welcome back")
                .addData("href", "https://example.org/news").addData("title", "News").build();
        // With receiving switched off nothing is posted; switched on, the notification opens the
        // message's href.
        SparkSDK.SetRemoteMessageEnabled(false);
        service.onMessageReceived(message);
        assertEquals(0, shadowOf(notifications).size());
        SparkSDK.SetRemoteMessageEnabled(true);
        service.onMessageReceived(message);
        assertEquals("https://example.org/news", shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getDataString());
    }

    @Test
    public void tokensAreKeptAndGetTokenReportsTheFailure() throws Exception {
        // The new token is saved as devicetoken in the BeldelinUser preferences.
        service.onNewToken("token-1");
        assertEquals("token-1", service.getSharedPreferences("BeldelinUser", 0).getString("devicetoken", ""));
        final int[] code = {0};
        MessagingService.getToken((retCode, retMsg) -> code[0] = retCode);
        // Settles up to 40 times until the callback sets a code; under this setup getToken reports
        // a non-zero failure code.
        for (int i = 0; i < 40 && code[0] == 0; i++) {
            UnityConsole.settle();
        }
        assertNotEquals(0, code[0]);
    }
}
