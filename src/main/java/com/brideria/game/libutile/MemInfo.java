/*
 * Static helpers that report system and process memory figures, mostly through the
 * ActivityManager, and can ask it to kill background processes. Init must be called before any
 * method that uses m_context, which is every method except getSysMemoryTotal and
 * getCurProcessMemoryInfo. Those methods call getSystemService on m_context, and a null m_context
 * gives a NullPointerException. getSysMemoryTotal instead parses /proc/meminfo itself and returns
 * 0 on a read failure.
 */
package com.brideria.game.libutile;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MemInfo {
    static Context m_context;
    public static void Init(Context context) {
    	m_context = context;
    }
    /**
     * Only getCurProcessUsedMemoryByte goes through this checked lookup; the other methods fetch
     * the service directly without the null check.
     */
    public static ActivityManager getActivityManager() {
        ActivityManager mngr = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null == mngr) {
            throw new UnsupportedOperationException("Could not retrieve ActivityManager.");
        }
        return mngr;
    }

    public static long getSysMemoryTotal() {
        String strpath = "/proc/meminfo";
        FileReader fr = null;
        BufferedReader br = null;
        long totalMem = 0;
        try {
            fr = new FileReader(strpath);
            br = new BufferedReader(fr, 8192);
            // If the file is empty, readLine returns null and the split throws a
            // NullPointerException, which is caught, so the method returns 0.
            String str = br.readLine();

            // Splitting the first line on whitespace turns "MemTotal:  3887440 kB" into
            // ["MemTotal:", "3887440", "kB"]. fields[1] is taken as kB and multiplied by 1024L,
            // giving 3980738560 bytes, and the long multiply keeps large values from overflowing
            // int.
            String[] fields = str.split("\\s+");
            for (String num : fields) {
                Log.i(str,num + "\t");
            }
            // First line is "MemTotal: <n> kB"
            totalMem = Integer.valueOf(fields[1]).intValue() * 1024L;
        } catch (IOException e) {
        } catch (NullPointerException e){
        } finally {
            // The buffered reader is closed before the underlying FileReader; close errors are
            // ignored and the computed result is still returned.
            try {
                if (br != null) br.close();
                if (fr != null) fr.close();
            } catch (IOException e) {
            }
        }
        return totalMem;
	}

    public static Debug.MemoryInfo getCurProcessMemoryInfo() {
        Debug.MemoryInfo dbm = new Debug.MemoryInfo();
        Debug.getMemoryInfo(dbm);
        return dbm;
    }

    /**
     * Asks the ActivityManager about this process alone, so the returned array holds one entry.
     * Total PSS comes back in kB and is converted to bytes.
     */
    public static long getCurProcessUsedMemoryByte() {
        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();
        Log.d("test", String.format("PID:%d", pids[0]));

        ActivityManager activityManager = getActivityManager();
        Debug.MemoryInfo[] dbms = activityManager.getProcessMemoryInfo(pids);

        long privateDirtyBytes = dbms[0].getTotalPrivateDirty()*1024L;

        long nMemSize = dbms[0].getTotalPss()*1024L;
        Log.d("tset", "Used mem bytes:"+ nMemSize) ;
        return nMemSize;
    }
    
    /**
     * This method and getAvailMemoryByte each fill a fresh ActivityManager.MemoryInfo and return
     * one of its byte counts; getMemoryInfo returns the whole filled object instead.
     */
    public static long getTotalMemoryByte() {
        ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        Log.d("test", "totalMem=" + memInfo.totalMem + ", availMem=" + memInfo.availMem );
        if ( memInfo.lowMemory ) {
        }
        return memInfo.totalMem;
    }

    public static long getAvailMemoryByte() {
        ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        Log.d("test", "totalMem=" + memInfo.totalMem + ", availMem=" + memInfo.availMem );
        if ( memInfo.lowMemory ) {
        }
        return memInfo.availMem;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * Importance values grow as a process matters less, so the test picks processes less important
     * than visible ones. Each of their packages is passed to killBackgroundProcesses.
     */
    public static void ClearMemory() {
        ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
                Log.d("test", "pid            " + apinfo.pid);
                Log.d("test", "processName    " + apinfo.processName);
                Log.d("test", "importance     " + apinfo.importance);

                String pkgList[] = apinfo.pkgList;
                if (apinfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    for (int j = 0; j < pkgList.length; j++) {
                        try {
                            activityManager.killBackgroundProcesses(pkgList[j]);
                        } catch (SecurityException e) {
                            // A SecurityException skips only the rest of this process's packages;
                            // the outer loop goes on with the next process.
                            break;
                        }
                    }
                }
            }
        }
    }
}
