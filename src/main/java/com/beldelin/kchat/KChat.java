/*
 * Picks a writable directory and passes it, with the context and device UUID, to native
 * initialization. The app's external files directory is used when media is mounted; any exception
 * there falls back to internal storage.
 */
package com.beldelin.kchat;

import android.content.Context;
import android.os.Environment;

public class KChat {
	private static final String TAG = "KChat";
	
	public static void init(Context context, String deviceUUID){
		String sdcardPath = "";
		boolean ret = false;
		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			try{
				sdcardPath = context.getExternalFilesDir(null).getAbsolutePath();
				ret = true;
			} catch(Exception e){
			}
		}
		
		// Fall back to internal storage when external storage is unavailable.
		if(!ret){
			sdcardPath = context.getFilesDir().getAbsolutePath();
		}
		
		// A trailing slash is added so that a non-empty path ends in a separator.
		if(sdcardPath.length() != 0){
			sdcardPath += "/";
		}
		
		nativeInit(context, deviceUUID, sdcardPath);
	}
	
	private static native void nativeInit(Context context, String deviceUUID, String sdcardPath);
}
