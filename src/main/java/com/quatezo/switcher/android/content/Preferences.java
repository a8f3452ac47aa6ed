/*
 * Stores account credentials, app identity and a list of switch tokens as string values in one
 * private SharedPreferences store, one key per value. Every getter and setter opens the store
 * through getPreferences, so the class keeps no state of its own beyond the platform store.
 * Setters write with commit, which persists synchronously before returning. The token list is
 * joined into one comma-separated string on write and split back into an array on read.
 */
package com.quatezo.switcher.android.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class Preferences {
	/**
	 * Name of the single store every accessor opens; renaming it would leave values written under
	 * the old name unread.
	 */
	private static final String SHARED_PREFERENCES_NAME    = "ISWITCH_SHARED_PREFERENCES";

	private static final String KEY_ACCOUNT_ID             = "ACCOUNT_ID";
	private static final String KEY_ACCOUNT_PASSWORD       = "ACCOUNT_PASSWORD";
	private static final String KEY_ACCOUNT_PID            = "ACCOUNT_PID";
	
	private static final String KEY_APP_ID                 = "APP_ID";
	private static final String KEY_APP_TOKEN              = "APP_TOKEN";
	private static final String KEY_SWITCHES_TOKENS        = "SWITCHES_TOKENS";
	
	/**
	 * Joins and splits the token list, so a token that itself contains a comma comes back as two
	 * tokens after a round trip.
	 */
	private static final String LIST_SEPARATOR             = ",";
	
	public static String getAccountPId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Returns an empty string when the pid was never written; the other getters follow the
		// same default.
		return preferences.getString(KEY_ACCOUNT_PID, "");
	}
	
	public static void setAccountPid(Context context, String pid) {
		SharedPreferences preferences = getPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(KEY_ACCOUNT_PID, pid);
		// commit blocks the calling thread until the store is written to disk, unlike apply.
		editor.commit();
	}
	
	public static String getAccountPassword(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(KEY_ACCOUNT_PASSWORD, "");
	}
	
	public static void setAccountPassword(Context context, String password) {
		SharedPreferences preferences = getPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(KEY_ACCOUNT_PASSWORD, password);
		editor.commit();
	}
	
	public static String getAccountId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(KEY_ACCOUNT_ID, "");
	}
	
	public static void setAccountId(Context context, String id) {
		SharedPreferences preferences = getPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(KEY_ACCOUNT_ID, id);
		editor.commit();
	}
	
	public static String getAppId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(KEY_APP_ID, "");
	}
	
	public static void setAppId(Context context, String id) {
		SharedPreferences preferences = getPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(KEY_APP_ID, id);
		editor.commit();
	}
	
	public static String getAppToken(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(KEY_APP_TOKEN, "");
	}
	
	public static void setAppToken(Context context, String token) {
		SharedPreferences preferences = getPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(KEY_APP_TOKEN, token);
		editor.commit();
	}
	
	public static String[] getSwitchesTokens(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// A list that was never stored reads as an empty string here.
		String values = preferences.getString(KEY_SWITCHES_TOKENS, "");
		// TextUtils.split returns an empty array for empty input, so a missing list yields zero
		// tokens; for example "a,b" yields {"a","b"}.
		return TextUtils.split(values, LIST_SEPARATOR);
	}
	
	public static void setSwitchesTokens(Context context, String[] switches) {
		// For example {"a","b"} is stored as "a,b", and an empty array as an empty string, which
		// reads back as an empty array.
		String values = TextUtils.join(LIST_SEPARATOR, switches);
		SharedPreferences preferences = getPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(KEY_SWITCHES_TOKENS, values);
		editor.commit();
	}
	
	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE limits the file to this app; the platform hands back the same instance for
		// this name within a process.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences;
	}
}
