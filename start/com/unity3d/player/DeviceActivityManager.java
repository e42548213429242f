package com.unity3d.player;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Part of the device that the start sets up (robolectric.properties applies it to the start and
 * the tests): the memory that a device reports, taken from this machine's /proc/meminfo and this
 * process's /proc/self/status.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected void getMemoryInfo(ActivityManager.MemoryInfo outInfo) {
        outInfo.totalMem = kilobytes("/proc/meminfo", "MemTotal:") * 1024;
        outInfo.availMem = kilobytes("/proc/meminfo", "MemAvailable:") * 1024;
    }

    /** This process is the device's only one: its resident set stands for its proportional set. */
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].nativePss = (int) kilobytes("/proc/self/status", "VmRSS:");
        }
        return infos;
    }

    /** The kB figure of the file's line that starts with field, 0 when there is none. */
    private static long kilobytes(String file, String field) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(field)) {
                    return Long.parseLong(line.substring(field.length()).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException e) {
        }
        return 0;
    }
}
