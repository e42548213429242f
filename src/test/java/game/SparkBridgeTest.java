/*
 * Checks the SparkSDK bridge between BleachActivity and the game's scripts: the init message,
 * full-screen and immersive modes, the splash view, the exit dialog, notch figures, server init,
 * role submission and the user center. Each test captures standard output through a Unity
 * instance, because every message to the scripts is printed there, and checks for message lines in
 * it. Other results are read from Robolectric shadows and from the requests that the platform
 * server received.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.DisplayInfo;
import android.view.View;
import android.view.WindowManager;

import com.beldelin.spark.SparkSDK;
import com.unity3d.player.UnityConsole;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SparkBridgeTest {
    /**
     * JUnit makes a new instance for each test, so each test captures output from before its own
     * launch and the OnInit line is caught.
     */
    private final Unity unity = new Unity();

    @After
    public void close() {
        // Restores standard output after each test; without this, later tests would print into
        // this test's buffer.
        unity.close();
    }

    @Test
    public void startInitsAndGoesFullScreenWithoutNavigationBar() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        assertTrue(unity.sent().contains("OnInit {}"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void navigationBarIsHiddenAgainWhenFocusReturns() throws Exception {
        // Set before launch, so that the activity's start already sees it.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        BleachActivity activity = UnityConsole.launch();
        View decor = activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // Clearing the flags shows the bars again; regaining focus must set the immersive-sticky
        // flag once more.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void splashShowsOverUnityAndHidesFromAnyThread() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        android.view.ViewGroup player = (android.view.ViewGroup) activity.mSplashView.getParent();
        assertTrue(player instanceof com.unity3d.player.UnityPlayer);
        assertNotEquals(null, activity.mSplashView.getBackground());
        // HideSplashView runs off the main thread; the removal appears only after the main looper
        // idles, so the idle comes after join.
        Thread hider = new Thread(activity::HideSplashView);
        hider.start();
        hider.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getChildCount());
        assertNull(activity.mSplashView);
    }

    @Test
    public void exitConfirmsWithDefaultsOrLeavesItToTheGame() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // Empty texts and false give the default confirmation dialog, with nothing sent to the
        // game until it is confirmed.
        SparkSDK.Exit("", "", "", "", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出游戏？", shadowOf(dialog).getMessage().toString());
        assertFalse(unity.sent().contains("OnApplicationExit"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.sent().contains("OnApplicationExit {}"));

        // The new capture sees only output from here on, so the check proves that passing true
        // sends the exit message at once, with no dialog click.
        Unity custom = new Unity();
        SparkSDK.Exit("", "", "", "", true);
        assertTrue(custom.sent().contains("OnApplicationExit {}"));
    }

    @Test
    public void notchComesFromTheDisplayCutout() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // With no cutout on the display, the answers are "false" and 0.
        assertEquals("false 0", UnityConsole.call(activity, "HasNotch") + " " + UnityConsole.call(activity, "GetNotchHeight"));

        DisplayInfo info = new DisplayInfo();
        activity.getWindowManager().getDefaultDisplay().getDisplayInfo(info);
        // A cutout with a top inset of 84 pixels is expected to give a notch height of 84.
        info.displayCutout = new DisplayCutout(Insets.of(0, 84, 0, 0), null, null, null, null);
        // changeDisplay is private in the shadow, so reflection pushes the edited DisplayInfo to
        // the display.
        Method change = ShadowDisplayManagerGlobal.class.getDeclaredMethod("changeDisplay", int.class, DisplayInfo.class);
        change.setAccessible(true);
        change.invoke(Shadow.extract(DisplayManagerGlobal.getInstance()), info.displayId, info);
        assertEquals("true 84", UnityConsole.call(activity, "HasNotch") + " " + UnityConsole.call(activity, "GetNotchHeight"));
    }

    @Test
    public void serverAndUserCenterFollowTheManifest() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // call converts "7" and "Karakura" to the parameter types; the server id comes back as the
        // string "7".
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.InitServer 7 Karakura");
        assertTrue(unity.sent().contains("OnInitServer {\"serverId\":\"7\"}"));
        // The last word becomes a HashMap, vip to 3 and guild to Gotei; each pair arrives as a
        // separate field of the request.
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.SubmitRoleInfo createRole r-1 Ichigo 12 1700000000 vip=3&guild=Gotei");
        // The last request the server received is this submission, and its server_id is the 7 from
        // InitServer.
        Map<String, String> role = UnityConsole.server().received.get(UnityConsole.server().received.size() - 1);
        assertEquals("role/submit 7 createRole r-1 Ichigo 12 1700000000 3 Gotei", role.get("path") + " " + role.get("server_id") + " "
                + role.get("submitType") + " " + role.get("roleId") + " " + role.get("roleName") + " " + role.get("roleLevel") + " "
                + role.get("roleCTime") + " " + role.get("vip") + " " + role.get("guild"));
        assertEquals("false", UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.isCn"));
        assertEquals("true", UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.HasUserCenter"));
        assertEquals("true", UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.ShowUserCenter"));
        // ShowUserCenter opens a page on the platform server's port, SERVER_PORT.
        assertEquals("http://localhost:18090/usercenter", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
