package com.ljoy.chatbot.sdk;

import android.app.Activity;

import java.util.HashMap;

/**
 * Stand-in for the support chat SDK (a service, not rebuilt): it keeps what it was given; the
 * chat screen is the service's own.
 */
public class ELvaChatServiceSdk {
    public static String[] initArgs = null;
    public static String[] userArgs = null;
    public static HashMap<String, Object> config = null;

    public static void init(Activity activity, String appKey, String domain, String appId) {
        initArgs = new String[] {appKey, domain, appId};
    }

    public static void showElva(String userName, String userId, String serverId, String channelInfo,
            HashMap<String, Object> customConfig) {
        userArgs = new String[] {userName, userId, serverId, channelInfo};
        config = customConfig;
    }
}
