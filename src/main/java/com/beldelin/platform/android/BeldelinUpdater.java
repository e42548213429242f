/*
 * Checks a remote endpoint for a newer app version, then shows an update dialog or reports a
 * result code to an optional Callback. checkUpdate reads the autoUpdate config, resets the shared
 * state (updateParam, retryCount, updating, activity, current version) and calls requestUpdate.
 * checkUpdateWithCallback reuses the updateParam left by an earlier checkUpdate. Each
 * requestUpdate call made while retryCount is below 3 submits UpdateRequestRunnable to a cached
 * thread pool. Once three requests have been made, it parses the last response saved in
 * SharedPreferences instead. handleResponse compares dotted versions, saves each good response,
 * and posts either UpdateDialogRunnable or a callback to the UI thread.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @func 版本更新控制
 *
 */
public class BeldelinUpdater {

	/**
	 * Created eagerly when the class loads.
	 */
	private static final BeldelinUpdater INSTANCE =  new BeldelinUpdater();
	
    static String TAG = "BeldelinUpdater";

    /**
     * Weak, so it does not keep the Activity from being collected. Each use checks get() for null
     * first.
     */
    WeakReference<Activity> activityRef;
    BeldelinLang lang;

    /**
     * Package to check, set in checkUpdate. When it is empty, checkUpdateWithCallback answers
     * "Don't need update" without any request.
     */
    String updateParam;

    /**
     * Counts requests submitted since the last checkUpdate. At 3, requestUpdate falls back to the
     * saved response.
     */
    int retryCount = 0;
    /**
     * Set once the update dialog is posted. It blocks further requests and dialogs until
     * checkUpdate resets it.
     */
    private boolean updating = false;
    
    /**
     * Created on the first request and reused afterwards.
     */
    private ExecutorService executor;

    String currentVersion = "";

    Callback callback;

    static BeldelinUpdater getInstance() {
		return INSTANCE;
	}

    private BeldelinUpdater(){}

    /**
     * 用浏览器打开更新地址
     * @param url
     */
    void openUrl(String url) {
        // Does nothing if the Activity has been collected. Otherwise it opens the URL with an
        // ACTION_VIEW intent.
        if(activityRef.get() != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            activityRef.get().startActivity(intent);
        }
    }

    /**
     * 版本更新检查方法。
     * @param activity
     */
    final void checkUpdate(Activity activity) {
        String autoUpdate = BeldelinConf.getParam("autoUpdate");
        // An unset or empty value, "false" or the literal "null" disables the check and leaves all
        // state untouched.
        if("null".equals(autoUpdate) || "false".equals(autoUpdate) || TextUtils.isEmpty(autoUpdate)) {
            return;
        }
        // "true" means check this app's own package. Any other value is used as given.
        if("true".equals(autoUpdate)) {
            autoUpdate = activity.getPackageName();
        }

        BeldelinUtil.logd(TAG, "autoUpdate:"+ autoUpdate);
        updateParam = autoUpdate;
        retryCount = 0;
        updating = false;
        this.lang = BeldelinLang.getInstance();
        this.activityRef = new WeakReference<Activity>(activity);
        currentVersion = BeldelinUtil.getApplicationVersion(activity);
        // Clears any listener left by checkUpdateWithCallback, so a plain check does not report to
        // an earlier caller.
        callback = null;
        requestUpdate();
    }

    /**
     * 版本更新检查方法。
     * @param activity
     */
    final void checkUpdateWithCallback(Activity activity, Callback callback) {
        // retryCount and updating are not reset here, so this carries on from the state left by
        // the last checkUpdate. After three requests it goes straight to the saved response.
        this.callback = callback;
        this.lang = BeldelinLang.getInstance();
        this.activityRef = new WeakReference<Activity>(activity);
        // 如果没有配置直接返回
        if(TextUtils.isEmpty(updateParam)) {
            notifyCallback(0, "Don't need update.");
        }else {
            // 判断当前是否正在更新
            if(!updating) {
                // The progress dialog is shown only while no update dialog has been posted.
                // handleResponse hides it when a newer version is found.
                BeldelinToastUtil.showProgressDialog(activity,"",lang.loading());
            }
            requestUpdate();
        }
    }

    /**
     * 请求更新
     */
    final void requestUpdate() {
        // Returns quietly when the Activity is gone or updating is set, so no callback fires in
        // those cases.
        if(activityRef.get() != null && !updating) {
            // 接口地址
            String url = BeldelinConf.getConf().getUrlConfig().getUpdateUrl();
            if(TextUtils.isEmpty(url)) {
                notifyCallback(1, "request url is empty.");
            }else {
                // After three submitted requests, the next call reads the response that
                // handleResponse saved, rather than asking the server again.
                if(retryCount >= 3) {
                    try {
                        // 重试三次还是失败则读取以前保存的数据判断了
                        String resp = activityRef.get().getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("resp", "");
                        handleResponse(resp);
                    } catch (JSONException e) {
                        BeldelinUtil.logd(TAG, ":JSONException:"+e.getMessage());
                        notifyCallback(2, ":JSONException:"+e.getMessage());
                    }
                }else {
                    retryCount++;
                    if(executor == null) {
                        executor = Executors.newCachedThreadPool();
                    }
                    executor.execute(new UpdateRequestRunnable(this));
                }
            }
        }
    }

    /**
     * 处理请求反馈结果
     * @param response
     * @throws JSONException
     */
    private void handleResponse(String response) throws JSONException {
        if(activityRef.get() != null) {

            // Any missing key throws JSONException. On the saved-response path above, that becomes
            // callback code 2.
            JSONObject json = BeldelinUtil.parseJson(response);
            // 结果
            int retCode = json.getInt("retcode");
            String retMsg = json.getString("retmsg");

            // 是否需要更新
            if(retCode == 0) {
                // retcode 0 means the server sent version data. Any other code is passed on as
                // callback code 2 with retmsg.
                JSONObject data =json.getJSONObject("data");
                // 最新版本号
                String lastVersion = data.getString("last_version");
                // 是否强制更新
                boolean forceUpdate = data.getBoolean("force_update");
                // 更新类型
                int updateType = data.getInt("update_type");
                // 更新地址
                String updateUrl = data.getString("update_url");
                // 更新提示文本
                String updateNotice = data.getString("update_notice");
                // 本地持久化数据
                activityRef.get().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("resp", response).commit();

                // 检查版本
                if(isNewerVersion(lastVersion, currentVersion)) {
                    // 关闭遮罩层
                    BeldelinToastUtil.hideProgressDialog();
                    if(activityRef.get() != null && !updating) {
                        // Set before posting, so a second response cannot open another dialog.
                        updating = true;
                        // 弹出更新对话框
                        activityRef.get().runOnUiThread(new UpdateDialogRunnable(this, updateNotice, forceUpdate, updateType, lastVersion, updateUrl));
                    }
                }else {
                    // 不需要更新
                    notifyCallback(0, "Don't need update");
                }
            }else {
                notifyCallback(2, retMsg);
            }
        }
    }

    /**
     * 比较版本
     * @param newVersion
     * @param oldVersion
     * @return
     */
    private static boolean isNewerVersion(String newVersion, String oldVersion) {

        // 如果为空不做更新
        if(newVersion == null || "".equals(newVersion)) {
            return false;
        }
        // Parts are compared as numbers from left to right, and the shorter version is padded with
        // zeros. "1.10" against "1.9" is newer because 10 > 9. "1.2" against "1.2.0" is not newer,
        // because all parts tie and the loop ends at the final false.
        String [] oldParts = oldVersion.split("\\.");
        String [] newParts = newVersion.split("\\.");
        int len = oldParts.length > newParts.length? oldParts.length:newParts.length;
        try {
            for (int i = 0; i < len; i++) {
                int oldPart = i >= oldParts.length? 0: Integer.parseInt(oldParts[i]);
                int newPart = i >= newParts.length? 0: Integer.parseInt(newParts[i]);
                if (newPart > oldPart) {
                    return true;
                } else if (newPart < oldPart) {
                    return false;
                }
            }
        }catch(Exception e) {
            // A part that is not a number, such as "2b", makes the result false.
            return false;
        }
        return false;
    }

    /**
     * 调用 activity的callback
     * @param retCode
     * @param retMsg
     */
    private void notifyCallback(int retCode, String retMsg) {
        // Logs the result, then posts UpdateCallbackRunnable to the UI thread. The codes used in
        // this class are 0 for no update needed, 1 for an empty URL, and 2 for a parse or server
        // error.
        BeldelinUtil.logd(TAG, "callback:"+retCode+":retMsg:"+retMsg+":"+callback);
        if(activityRef.get() != null) {
            activityRef.get().runOnUiThread(new UpdateCallbackRunnable(this, retCode, retMsg));
        }
    }

    /**
     * Receives the final result code and message of a callback-driven check.
     */
    public interface Callback {
        void onComplete(int retCode, String retMsg);
    }
}
