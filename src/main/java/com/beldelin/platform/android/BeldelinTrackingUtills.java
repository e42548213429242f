/*
 * Builds analytics event reports and sends them off the calling thread. A lazily created singleton
 * holds the Context and the ip, country, province and city strings, which start empty and go into
 * every action report. Its constructor starts a TrackingConfigLoader thread on itself.
 * reportAction and reportError each check an "action" switch, fill a Bundle with device, app and
 * user fields, and hand it to a new thread running ActionReportRunnable or ErrorReportRunnable.
 * The tag helpers build event names by appending a suffix to a type name such as the constants
 * below.
 */
package com.beldelin.platform.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.beldelin.platform.android.klTracking.PingNetEntity;

public class BeldelinTrackingUtills {

    public static final String INIT = "init";

    /**
     * Event type names, grouped by area: login and account, payment, game role, login dialog, and
     * account maintenance.
     */
    public static final String KL_LOGIN = "beldelinLogin";
    public static final String KL_REGIST = "beldelinRegist";
    public static final String AUTO_LOGIN = "autoLogin";
    public static final String GG_LOGIN = "googleLogin";
    public static final String FB_LOGIN = "fbLogin";
    public static final String GG_LOGOUT = "googleLogout";

    public static final String CONSUME = "ConsumePurchase";
    public static final String PAYMENT = "Payment";
    public static final String ORDER = "GetOrder";
    public static final String PURCHASE = "Purchase";

    public static final String CREATE_ROLE = "createRole";
    public static final String ENTER_GAME = "enterGame";

    public static final String DIALOG_OPEN = "loginDialogOpen";
    public static final String DIALOG_CLOSE = "loginDialogClose";

    public static final String CHANGE_PSD = "changePassword";
    public static final String FORGET_PSW = "forgetPassword";
    public static final String BANDING_ACCOUNT = "bandingAccount";
    public static final String CHANGE_ACCOUNT = "changeAccount";

    public static final String TAG = "BeldelinTrackingUtills";

    /**
     * Appends "Failed", so getErrTag(PAYMENT) gives "PaymentFailed".
     */
    public String getErrTag(String type) {
        return type + "Failed";
    }

    /** 成功访问 */
    public String getSuccessTag(String type) {
        // These suffixes are appended verbatim, so changing a spelling changes the tag sent. For
        // example, getSuccessTag(KL_LOGIN) yields "beldelinLoginSucccessful".
        return type + "Succcessful";
    }

    /** 取消 */
    public String getCancelTag(String type) {
        // For example, getCancelTag(GG_LOGIN) gives "googleLoginCancel".
        return type + "Cancel";
    }

    /** ip地址 */
    String ip = "";

    /** ip 对应的 国家 */
    String country = "";

    /** ip 对应的 省 */

    String province = "";
    /** ip 对应的 城市*/
    String city = "";

    /**
     * Context from the first getInstance call, used for prefs, the package name and device queries
     * while building reports.
     */
    Context context;

    /**
     * Created while the singleton is being built and given this instance.
     */
    Handler handler = new TrackingHandler(this);

    /** 单例 */
    private static BeldelinTrackingUtills instance;

    static PingNetEntity pingEntity;

    /**
     * 在后台线程中发起跟踪请求
     */
    static void startTrackingRequest(BeldelinTrackingUtills utills) {
        // Each call starts its own thread, and nothing limits how many run at once.
        new Thread(new TrackingRequestRunnable(utills)).start();
    }

    /**
     * 获取实例
     * @param context
     * @return
     */
    public static BeldelinTrackingUtills getInstance(Context context) {
        // The first call creates and keeps the instance, and later calls return it and ignore
        // their context argument.
        if(instance == null) {
            instance = new BeldelinTrackingUtills(context);
        }
        return instance;
    }

    private BeldelinTrackingUtills(Context context) {
        // 获取分析参数信息
        this.context = context;

        // Loading runs on its own thread, so the constructor returns before it finishes, and
        // fields such as ip keep their empty starting values until something assigns them.
        new Thread(new TrackingConfigLoader(this)).start();
    }

    /**
     * @param context
     */
    public static void init(Context context) {
        BeldelinUtil.logd(TAG, "track Init");
        // Works apart from getInstance: it only runs a TrackingInitRunnable on a new thread with
        // the given context.
        new Thread(new TrackingInitRunnable(context)).start();
    }

    /**
     *
     * @param key
     * @param phase
     * @param phaseValue
     */
    public void reportAction(final String key, final String phase, final String phaseValue) {
        BeldelinUtil.logd(TAG, "reportAction");
        // A stored "action" of "1" or "4" turns action reporting off. This value comes from the
        // "beldelinTrack" prefs, while reportError reads the BeldelinConf param instead.
        String action = BeldelinUtil.readPrefs(context,"beldelinTrack","action");
        if("1".equals(action) || "4".equals(action)) {
            return;
        }
        // Values are captured now, at call time, and the background runnable gets this Bundle
        // together with this instance.
        Bundle bundle = new Bundle();
        // auto_device_id carries the MD5 of the auto id, while device_id below carries the same id
        // unhashed.
        bundle.putString("auto_device_id", BeldelinUtil.md5(BeldelinUtil.getAutoId(context)));
        bundle.putString("user_name", Beldelin.getUname());
        bundle.putString("user_id",Beldelin.getUserId());
        bundle.putString("ip",ip);
        bundle.putString("device_platform","android");
        // Brand and model joined by one space.
        bundle.putString("device_info", Build.BRAND+" " + Build.MODEL);
        bundle.putString("device_version", String.valueOf(Build.VERSION.SDK_INT));
        // Sent as a fixed literal, not read from any build setting.
        bundle.putString("sdk_version", "6.11.810");
        bundle.putString("app_version", BeldelinUtil.getApplicationVersion(context));
        bundle.putString("app_name",BeldelinUtil.getApplicationName(context));
        bundle.putString("action", key);
        // phase is sent as action_value and phaseValue as amount.
        bundle.putString("action_value", phase);
        bundle.putString("amount", phaseValue);
        bundle.putString("mac", BeldelinUtil.getLocalMacAddress(context));
        bundle.putString("ipv6", BeldelinUtil.getLocalIpV6());
        // Always sent as "0".
        bundle.putString("is_root", "0");
        bundle.putString("device_id",BeldelinUtil.getAutoId(context));
        bundle.putString("package", context.getPackageName());
        bundle.putString("sys_language", Beldelin.getSystemLang(context));
        bundle.putString("sys_country", Beldelin.getSystemLocation(context));
        bundle.putString("app_language", Beldelin.getLang());
        bundle.putString("app_country", Beldelin.getLocation());
        bundle.putString("product_id", Beldelin.getProductId());
        bundle.putString("region_id", Beldelin.getServerId());
        // unionid and subunionid come from the "u" and "u2" config params.
        bundle.putString("unionid", BeldelinConf.getParam("u"));
        bundle.putString("subunionid", BeldelinConf.getParam("u2"));
        bundle.putString("country", country);
        bundle.putString("province", province);
        bundle.putString("city", city);
        bundle.putString("domain", BeldelinConf.getParam("url"));
        bundle.putString("ext_value","");
        // node carries the same Beldelin.getLocation() value as app_country.
        bundle.putString("node", Beldelin.getLocation());
        new Thread(new ActionReportRunnable(this, bundle)).start();

    }

    /**
     * Sends a smaller field set than reportAction, with no hashed id, locale or location fields.
     */
    public void reportError(final String key, final String errorInfo, final String errorTitle) {
        BeldelinUtil.logd(TAG, "reportError");
        String action = BeldelinConf.getParam("action");
        if("1".equals(action) ||"4".equals(action)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("action", key);
        bundle.putString("product_id", Beldelin.getProductId());
        bundle.putString("region_id", Beldelin.getServerId());
        bundle.putString("user_id", Beldelin.getUserId());
        bundle.putString("ip",ip);
        bundle.putString("device_info", Build.BRAND+" " + Build.MODEL);
        bundle.putString("device_id",BeldelinUtil.getAutoId(context));
        bundle.putString("user_name", Beldelin.getUname());

        bundle.putString("package", context.getPackageName());
        bundle.putString("channel","");
        bundle.putString("function", errorTitle);
        // errorInfo fills two fields: error_title gets its first 50 characters, so a 120-character
        // message is cut to 50 and a shorter one is sent unchanged, while error_info gets the full
        // text. errorTitle goes to function instead, and a null errorInfo throws here.
        bundle.putString("error_title", errorInfo.length() > 50 ? errorInfo.substring(0, 50) : errorInfo);
        bundle.putString("error_info", errorInfo);
        bundle.putString("node", Beldelin.getLocation());

        // Like reportAction, each report gets its own thread.
        new Thread(new ErrorReportRunnable(this, bundle)).start();

    }

}
