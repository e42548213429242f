/*
 * Runs SparkSDK calls end to end against the in-process PlatformServer. Calls go through
 * UnityConsole.call with space-separated arguments, or straight to SparkSDK followed by a settle.
 * The tests check the messages the game receives through Unity against the requests the server
 * logs. Manifest meta-data is changed mid-test through the shadow package manager to switch the
 * channel, the location and the error toast.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.beldelin.spark.SparkSDK;
import com.unity3d.player.UnityConsole;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformSdkTest {
    private Unity unity;
    private BleachActivity activity;
    private PlatformServer server;

    @Before
    public void start() throws Exception {
        activity = UnityConsole.launch();
        server = UnityConsole.server();
        unity = new Unity();
    }

    @After
    public void close() {
        unity.close();
    }

    /**
     * Returns the call's result as a string, which the tests compare with values such as "true",
     * "-1" or "0".
     */
    private String call(String line) throws Exception {
        return UnityConsole.call(activity, line);
    }

    /**
     * Searches from the newest request back, so the result is the latest one for that path; it is
     * null if none matches.
     */
    private Map<String, String> lastRequest(String path) {
        for (int i = server.received.size() - 1; i >= 0; i--) {
            if (path.equals(server.received.get(i).get("path"))) {
                return server.received.get(i);
            }
        }
        return null;
    }

    @Test
    public void signInRegisterBindSwitchAndLogout() throws Exception {
        call("com.beldelin.spark.SparkSDK.Register ichigo zangetsu");
        assertTrue(unity.sent(), unity.sent().contains("\"uname\":\"ichigo\""));
        assertTrue(unity.sent().contains("\"isNewUser\":\"true\""));
        // Registering a taken name fails with code 3 and the message "name taken".
        call("com.beldelin.spark.SparkSDK.Register ichigo other");
        assertTrue(unity.sent().contains("OnLoginError {\"retCode\":\"3\",\"retMsg\":\"name taken\"}"));

        Unity login = new Unity();
        // Logging in again restores the registered user, now with isNewUser false.
        call("BeldelinLogin");
        assertTrue(login.sent(), login.sent().contains("\"uname\":\"ichigo\",\"userId\""));
        assertTrue(login.sent().contains("\"isNewUser\":\"false\""));
        assertEquals("true", call("CanChangeAccount"));

        Unity switched = new Unity();
        // Switching logs out first, then signs in as a new guest_ user.
        call("com.beldelin.spark.SparkSDK.SwitchAccount");
        assertTrue(switched.sent(), switched.sent().contains("OnLogout {}"));
        assertTrue(switched.sent().contains("\"uname\":\"guest_"));
        assertEquals("{\"guest\":true}", call("com.beldelin.spark.SparkSDK.GetThirdPartyData"));
        // Binding the guest turns it into the named account rukia.
        call("com.beldelin.spark.SparkSDK.BindAccount rukia sode");
        assertTrue(switched.sent().contains("\"uname\":\"rukia\""));
        // BindAccount with empty arguments; the indulge time is -1 both before and after logout.
        call("com.beldelin.spark.SparkSDK.BindAccount  ");
        assertEquals("-1", call("GetIndulgeTime"));

        Unity out = new Unity();
        call("com.beldelin.spark.SparkSDK.Logout");
        assertTrue(out.sent().contains("OnLogout {}"));
        assertEquals("-1", call("GetIndulgeTime"));
    }

    @Test
    public void loginErrorsShowAToastWhenTheManifestAsks() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("Spark.showLoginErrorToast", "true");
        // An empty name fails with code 2, and because of the meta-data flag its message also
        // shows as a toast.
        SparkSDK.Register("", "pwd");
        UnityConsole.settle();
        assertTrue(unity.sent().contains("OnLoginError {\"retCode\":\"2\",\"retMsg\":\"empty name\"}"));
        assertEquals("empty name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidOrdersCompleteOutsideCnAndPaidOnesReportTheAmount() throws Exception {
        call("com.beldelin.spark.SparkSDK.LoginWithUUID");
        // The arguments are item code, name, amount, 10 and order id; outside cn an unpaid order
        // still completes, but no success is sent.
        call("com.beldelin.spark.SparkSDK.Purchase gem100 Gems 30 10 P-1");
        assertTrue(unity.sent().contains("OnPurchaseComplete {\"orderId\":\"P-1\"}"));
        assertFalse(unity.sent().contains("OnPurchaseSuccess"));
        assertEquals("gem100", lastRequest("order/create").get("item_code"));

        // Once the order is marked paid, success also arrives, carrying the third argument 30 as
        // the amount.
        server.markPaid("P-2");
        call("com.beldelin.spark.SparkSDK.Purchase gem100 Gems 30 10 P-2");
        assertTrue(unity.sent().contains("OnPurchaseComplete {\"orderId\":\"P-2\"}"));
        assertTrue(unity.sent().contains("OnPurchaseSuccess {\"amount\":\"30\"}"));
    }

    @Test
    public void itemCodeFollowsResourceChannelAndLocation() throws Exception {
        call("com.beldelin.spark.SparkSDK.Purchase project_id Gems 30 10 P-3");
        assertEquals("project_id", lastRequest("order/create").get("item_code"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("Beldelin.channel", "buka");
        // With channel buka the item code becomes name, underscore, item code: Gems_project_id.
        call("com.beldelin.spark.SparkSDK.Purchase project_id Gems 30 10 P-4");
        assertEquals("Gems_project_id", lastRequest("order/create").get("item_code"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("Beldelin.location", "cn");
        // With location cn the item code is the name alone, and an unpaid order fails with code 1
        // instead of completing.
        call("com.beldelin.spark.SparkSDK.Purchase gem100 Gems 30 10 P-5");
        assertEquals("Gems", lastRequest("order/create").get("item_code"));
        assertTrue(unity.sent().contains("OnPurchaseError {\"retCode\":\"1\",\"retMsg\":\"order not paid\",\"orderId\":\"P-5\"}"));
    }

    @Test
    public void smsPayAnswersByTheCarrierBillingCode() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, HasSimCard answers 0 and SMSPay fails with "no SIM card".
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("0", call("com.beldelin.spark.SparkSDK.HasSimCard"));
        call("com.beldelin.spark.SparkSDK.SMSPay Gems sms1 6");
        assertTrue(unity.sent().contains("OnSMSPayError {\"retCode\":\"1\",\"retMsg\":\"no SIM card\"}"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // With this operator code set, GetSimCardType answers 2; the payment still fails until the
        // server marks sms1 paid, and then reports channel unicom.
        shadowOf(telephony).setSimOperator("46001");
        assertEquals("2", call("com.beldelin.spark.SparkSDK.GetSimCardType"));
        call("com.beldelin.spark.SparkSDK.SMSPay Gems sms1 6");
        assertTrue(unity.sent().contains("OnSMSPayError {\"retCode\":\"1\",\"retMsg\":\"not paid\"}"));
        server.markSmsPaid("sms1");
        call("com.beldelin.spark.SparkSDK.SMSPay Gems sms1 6");
        assertTrue(unity.sent().contains("OnSMSPaySuccess {\"itemCode\":\"sms1\",\"channel\":\"unicom\"}"));
    }

    @Test
    public void roleInfoAndServerListReachTheServer() throws Exception {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("vip", "3");
        SparkSDK.InitServer("2", "Hueco Mundo");
        // The extras map is flattened into the request, so vip=3 sits beside the role fields, and
        // server_id 2 comes from InitServer.
        SparkSDK.SubmitRoleInfo("create", "r1", "Orihime", "12", 1700000000L, extras);
        UnityConsole.settle();
        Map<String, String> role = lastRequest("role/submit");
        assertEquals("create r1 Orihime 12 1700000000 3 2", role.get("submitType") + " " + role.get("roleId") + " "
                + role.get("roleName") + " " + role.get("roleLevel") + " " + role.get("roleCTime") + " " + role.get("vip")
                + " " + role.get("server_id"));
        call("com.beldelin.spark.SparkSDK.GetServerList");
        // The server list is sent as one JSON string, so its inner quotes arrive escaped.
        assertTrue(unity.sent(), unity.sent().contains("OnGetServerList {\"serverList\":\"[{\\\"server_id\\\":\\\"1\\\""));
    }

    @Test
    public void phoneBindsOnlyWithTheSentCode() throws Exception {
        call("com.beldelin.spark.SparkSDK.LoginWithUUID");
        // After a UUID login the phone is unbound (1); a wrong code fails with 5 and changes
        // nothing.
        assertEquals("1", call("IsBindingPhoneForGame"));
        call("GetMobileCode 13800000000");
        assertTrue(unity.sent().contains("OnGetMobileCodeRet {\"retCode\":\"0\""));
        call("BindMobilephone 13800000000 wrong");
        assertTrue(unity.sent().contains("OnBindMobilephone {\"retCode\":\"5\",\"retMsg\":\"wrong code\"}"));
        assertEquals("1", call("IsBindingPhoneForGame"));
        // The code the server recorded for this number binds the phone, and the state then reads
        // 0.
        call("BindMobilephone 13800000000 " + server.sentCodes.get("13800000000"));
        assertTrue(unity.sent().contains("OnBindMobilephone {\"retCode\":\"0\""));
        assertEquals("0", call("IsBindingPhoneForGame"));
    }

    @Test
    public void pagesOpenAndCloseBackToTheGame() throws Exception {
        call("com.beldelin.spark.SparkSDK.OpenURL https://example.org/notice");
        // Opening a URL starts a view activity for it, and the game also receives OnCloseWebView.
        assertEquals("https://example.org/notice", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(unity.sent().contains("OnCloseWebView {}"));
        call("OpenYYBForum");
        assertEquals("qq.bbs", shadowOf(activity).getNextStartedActivity().getDataString());
        call("ShowKLUserCenter");
        assertEquals("http://localhost:18090/usercenter", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void localeAndLanguage() throws Exception {
        // The default location is world-eu; SetLocation changes it, and the game receives OnInit.
        assertEquals("world-eu", call("com.beldelin.spark.SparkSDK.GetSDKLocation"));
        call("SetLocation world-asia");
        assertEquals("world-asia", call("com.beldelin.spark.SparkSDK.GetSDKLocation"));
        assertTrue(unity.sent().contains("OnInit {}"));
        call("SetLang th");
        assertEquals("th", call("com.beldelin.spark.SparkSDK.GetSDKLang"));
        // Region US and language en come from the test device's locale.
        assertEquals("US", call("KLGetSystemLocation"));
        assertEquals("en", call("com.beldelin.spark.SparkSDK.GetSystemLang"));
        String udid = call("com.beldelin.spark.SparkSDK.GetOpenUUID");
        // The open UUID stays the same across calls.
        assertEquals(udid, call("com.beldelin.spark.SparkSDK.GetOpenUUID"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("Beldelin.location", "cn");
        // With manifest location cn, SetSDKLocation leaves the location unchanged at world-asia.
        call("com.beldelin.spark.SparkSDK.SetSDKLocation tw");
        assertEquals("world-asia", call("com.beldelin.spark.SparkSDK.GetSDKLocation"));
    }
}
