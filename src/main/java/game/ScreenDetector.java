package game;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;

/**
 * Tells a notched screen from the display cutout of the activity's window.
 */
public class ScreenDetector {

	public static boolean HasNotch(Activity activity) {
		return GetCutout(activity) != null;
	}

	/** The cutout's top inset in pixels, 0 without one. */
	public static int GetNotchHeight(Activity activity) {
		DisplayCutout cutout = GetCutout(activity);
		return cutout == null ? 0 : cutout.getSafeInsetTop();
	}

	private static DisplayCutout GetCutout(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return null;
		}
		return activity.getWindowManager().getDefaultDisplay().getCutout();
	}
}
