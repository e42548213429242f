package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.PlayStore;
import com.google.firebase.provider.FirebaseInitProvider;

import game.BleachActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

/**
 * The start: does Unity's part and no more. It starts game.BleachActivity under Robolectric
 * with the platform server and Play Store stand-ins, on a device (DeviceAudioRecord,
 * DeviceActivityManager) that has the player's Google account, then reads one call a line,
 * "Method arg..." on the activity or "package.Class.method arg..." for a static, runs it on the
 * main thread and prints what it returns or throws, until the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityConsole {
    /** The platform server's port, as the manifest's Beldelin.url names it. */
    public static final int SERVER_PORT = 18090;

    private static PlatformServer server = null;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityConsole.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                System.out.println(call(activity, line.trim()));
            }
        }
    }

    /** Starts the stand-ins once, then the activity as Android does. */
    public static BleachActivity launch() throws Exception {
        if (server == null) {
            server = new PlatformServer(SERVER_PORT);
        }
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("player@example.org", "com.google"), null, null);
        registerPlayStore(RuntimeEnvironment.getApplication(), new PlayStore());
        // The manifest's providers start with the process, as Android starts them.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obsalia.bleach.global.firebaseinitprovider");
        BleachActivity activity = Robolectric.buildActivity(BleachActivity.class).setup().get();
        settle();
        return activity;
    }

    public static PlatformServer server() {
        return server;
    }

    /** Makes the Play Store stand-in the service that the billing bind intent reaches. */
    public static void registerPlayStore(Application application, PlayStore store) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    }

    /** Runs what the main thread has and what the SDK's background work posts to it. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Runs one call line and tells what it returned or threw. */
    public static String call(Activity activity, String line) throws Exception {
        String[] words = line.split("\\s+");
        String name = words[0];
        Object target = activity;
        Class<?> type = activity.getClass();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            type = Class.forName(name.substring(0, dot));
            name = name.substring(dot + 1);
            target = null;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Method method : type.getMethods()) {
            Object[] values = method.getName().equals(name) ? convert(method.getParameterTypes(), args, activity) : null;
            if (values != null) {
                try {
                    Object result = method.invoke(target, values);
                    settle();
                    return method.getReturnType() == void.class ? "ok" : String.valueOf(result);
                } catch (InvocationTargetException e) {
                    settle();
                    return "threw " + e.getCause();
                }
            }
        }
        return "no method " + line;
    }

    /**
     * The words as the parameters' types; an Activity or Context parameter gets the activity, and
     * a HashMap one word of key=value pairs, "vip=3&guild=Gotei".
     */
    private static Object[] convert(Class<?>[] types, String[] words, Activity activity) {
        Object[] values = new Object[types.length];
        int word = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type.isInstance(activity)) {
                values[i] = activity;
                continue;
            }
            if (word == words.length) {
                return null;
            }
            String w = words[word++];
            try {
                if (type == String.class) {
                    values[i] = w;
                } else if (type == int.class) {
                    values[i] = Integer.parseInt(w);
                } else if (type == long.class) {
                    values[i] = Long.parseLong(w);
                } else if (type == boolean.class) {
                    values[i] = Boolean.parseBoolean(w);
                } else if (type == float.class) {
                    values[i] = Float.parseFloat(w);
                } else if (type == HashMap.class) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (String pair : w.split("&")) {
                        String[] entry = pair.split("=", 2);
                        if (entry.length < 2) {
                            return null;
                        }
                        map.put(entry[0], entry[1]);
                    }
                    values[i] = map;
                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return word == words.length ? values : null;
    }
}
