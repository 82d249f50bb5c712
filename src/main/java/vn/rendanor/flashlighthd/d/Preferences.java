/*
 * Opens a private SharedPreferences file whose name is built from a fixed key prefix, and exposes
 * it together with one editor for callers to use directly.
 */
package vn.rendanor.flashlighthd.d;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private final String keyPrefix = "com.appboost.money:";

	private final String prefsName = keyPrefix + "share_preference";

	private final String accessKeyName = keyPrefix + "accessKey";
	private final String secretKeyName = keyPrefix + "secretKey";

	/* key for user */
	private final String userName = keyPrefix + "user";
	private final String userIdName = keyPrefix + "user_id";
	private final String lotteryNumberName = keyPrefix + "numberlottery";

	/* properties for preferences */
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor editor = null;


	public Preferences(Context context) {
		this.prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		// One editor is created up front and shared; changes made through it take effect only
		// after a caller commits or applies them.
		this.editor = prefs.edit();
	}

}
