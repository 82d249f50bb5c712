package vn.rendanor.flashlighthd.d;

import android.util.Log;

/**
 * The app's log calls, handed to android.util.Log.
 */
public class Logger {
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
