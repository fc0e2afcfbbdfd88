package soltedor.products.arabic.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the Facebook token and its expiry in the default shared preferences, under the keys the
 * Facebook screens read.
 */
public class FacebookSessionManager {
	private static final String TOKEN = "FacebookToken";
	private static final String EXPIRES = "FacebookTokenExpires";

	public static void saveFBToken(String token, long expires, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(TOKEN, token);
		editor.putLong(EXPIRES, expires);
		editor.commit();
	}

	public static void clearFBToken(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(TOKEN);
		editor.remove(EXPIRES);
		editor.commit();
	}
}
