/*
 * Checks, under Robolectric, the services that BleachActivity sets up: support chat, crash
 * reporting, the Lebian loader, storage and record permissions, memory figures and the native
 * license library. Each test gets a started activity from UnityConsole.launch and drives it
 * directly or through UnityConsole.call, which runs a Unity-style call line and returns the result
 * as text: "ok" for void, "threw ..." when the method throws. Results are read from static fields
 * of the SDK classes, from Robolectric shadows and from the log.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.excelliance.lebian.LebianSdk;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.unity3d.player.UnityConsole;

import java.util.Arrays;
import java.util.Map;

import net.lanrorel.THLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void startSetsUpSupportChatAndCrashReporting() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // The chat SDK's first init argument must be this app key, set while the activity starts.
        assertEquals("YOUR_AIHELP_APP_KEY", ELvaChatServiceSdk.initArgs[0]);
        assertNotNull(Crashlytics.getInstance());
        try {
            // fail() throws an AssertionError, not a RuntimeException, so the catch below does not
            // swallow a CrashTest that returns normally.
            activity.CrashTest();
            fail();
        } catch (RuntimeException expected) {
        }
        activity.crashNatively();
        // The call goes through UnityConsole.call by name, as Unity would make it; only its effect
        // on LebianSdk.loadedBy is checked.
        UnityConsole.call(activity, "twiceLoad");
        assertEquals(activity, LebianSdk.loadedBy);
    }

    @Test
    public void supportChatGetsTheTagsInOrder() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // The first four arguments reach the chat SDK as user arguments in order, and the fifth
        // becomes the only tag.
        activity.ShowElva("Ichigo", "u1", "s1", "googleplay", "vip3");
        assertEquals("[Ichigo, u1, s1, googleplay]", Arrays.toString(ELvaChatServiceSdk.userArgs));
        assertEquals("{elva-tags=[vip3]}", ELvaChatServiceSdk.config.get("elva-custom-metadata").toString());
        activity.ShowElva2("Ichigo", "u1", "s1", "googleplay", "vip3", "com.obsalia.bleach.global");
        // Only this call's tags are expected, the fifth argument then the package, so tags from
        // the previous call do not carry over.
        assertEquals("{elva-tags=[vip3, com.obsalia.bleach.global]}", ELvaChatServiceSdk.config.get("elva-custom-metadata").toString());
        // The last argument is split on '|', so "a|b" adds the tags a and b after the package:
        // [vip3, pkg, a, b].
        activity.ShowElvaParams("Ichigo", "u1", "s1", "googleplay", "vip3", "pkg", "a|b");
        assertEquals("[vip3, pkg, a, b]", ((Map<?, ?>) ELvaChatServiceSdk.config.get("elva-custom-metadata")).get("elva-tags").toString());
    }

    @Test
    public void storagePermissionsAreAskedOnlyWhenMissing() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        activity.requestRWPermission();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The tag has a trailing space and must match exactly; one granted and one denied result
        // are expected to produce four granted-or-denied log lines.
        assertEquals(4, ShadowLog.getLogsForTag("BleachActivity ").stream()
                .filter(log -> log.msg.startsWith("onPermissionsGranted") || log.msg.startsWith("onPermissionsDenied")).count());

        shadowOf(activity).grantPermissions(perms);
        // A second launch reuses the running platform server, because launch starts it only while
        // the static field is null.
        BleachActivity held = UnityConsole.launch();
        shadowOf(held).grantPermissions(perms);
        held.requestRWPermission();
        assertEquals(null, shadowOf(held).getLastRequestedPermission());
    }

    @Test
    public void recordPermissionIsCheckedByRecording() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // Under DeviceAudioRecord, starting a recorder returns the application's
        // checkSelfPermission result for RECORD_AUDIO, so granting it on the application is what
        // turns the answer to "true".
        assertEquals("false", UnityConsole.call(activity, "HasRecordPermission"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("true", UnityConsole.call(activity, "HasRecordPermission"));
    }

    @Test
    public void memoryInfoAsUnityCallsIt() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        // The trailing dot makes each name below a static call on the class MemInfo, since call
        // splits the name at its last dot.
        String mem = "com.brideria.game.libutile.MemInfo.";
        assertEquals("ok", UnityConsole.call(activity, mem + "Init"));
        // DeviceActivityManager fills totalMem from this machine's /proc/meminfo MemTotal figure
        // times 1024, so it is above zero on a Linux host.
        assertTrue(Long.parseLong(UnityConsole.call(activity, mem + "getSysMemoryTotal")) > 0);
        assertFalse(UnityConsole.call(activity, mem + "getCurProcessMemoryInfo").startsWith("threw"));
        long total = Long.parseLong(UnityConsole.call(activity, mem + "getTotalMemoryByte"));
        long avail = Long.parseLong(UnityConsole.call(activity, mem + "getAvailMemoryByte"));
        // availMem comes from MemAvailable in the same file, which cannot exceed MemTotal.
        assertTrue(avail > 0 && avail <= total);
        assertFalse(UnityConsole.call(activity, mem + "getMemoryInfo").startsWith("threw"));
        // The process figure comes from VmRSS in /proc/self/status, reported as nativePss.
        assertTrue(Long.parseLong(UnityConsole.call(activity, mem + "getCurProcessUsedMemoryByte")) > 0);
        assertEquals("ok", UnityConsole.call(activity, mem + "ClearMemory"));
    }

    @Test
    public void licenseLoadsByAbsolutePath() {
        // The library must load from its absolute build path without throwing.
        THLicense.load(new java.io.File("target/native/libaurora.so").getAbsolutePath());
        try {
            // A missing file must raise UnsatisfiedLinkError; fail() throws an AssertionError,
            // which this catch does not take.
            THLicense.load("/no/such/libmissing.so");
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
    }
}
