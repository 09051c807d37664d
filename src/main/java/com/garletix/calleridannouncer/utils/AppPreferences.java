/*
 * Stores app settings as key/value pairs in one private SharedPreferences file and names the keys
 * and default message texts that callers use. Each setter opens the file, puts one value and calls
 * apply(), which updates the in-memory copy at once and writes to disk in the background. Each
 * getter checks contains(key) first, so a default (or null) comes back only for a key that was
 * never written. A key must be read with the same type it was stored with, or SharedPreferences
 * throws ClassCastException.
 */
package com.garletix.calleridannouncer.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Every method opens this same file name; changing it leaves previously stored settings
     * unreachable.
     */
    private static final String APP_SHARED_PREFERENCE = "app_preferences";
    public static final String KEY_DONT_ASK = "dont_ask";
    public static final String PITCH = "pitch";
    public static final String SPEECH_RATE = "speech_rate";
    public static final String REPEAT = "repeat";
    public static final String INTERVAL = "interval";
    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country";

    //calling variables
    public static final String SWITCH_CALL_INCOMING = "switch_call_incoming";
    public static final String SWITCH_CALL_OUTGOING = "switch_call_outgoing";
    public static final String SWITCH_CALL_UNKNOWN = "switch_call_unknown";
    public static final String SWITCH_CALL_SILENT = "switch_call_silent";

    //messaging variables
    public static final String SWITCH_SMS_INCOMING = "switch_sms_incoming";
    public static final String SWITCH_SMS_OUTGOING = "switch_sms_outgoing";
    public static final String SWITCH_SMS_UNKNOWN = "switch_sms_unknown";
    public static final String SWITCH_SMS_SILENT = "switch_sms_silent";

    public static final String SWITCH_SMS = "switch_sms";
    public static final String SWITCH_CALLER = "switch_caller";

    public static final String INCOMING_CALL_MESSAGE = "incoming_call_message";
    public static final String OUTGOING_CALL_MESSAGE = "outgoing_call_message";
    public static final String INCOMING_SMS_MESSAGE = "incoming_sms_message";
    public static final String OUTGOING_SMS_MESSAGE = "outgoing_sms_message";

    /**
     * Returned by the message getters until the user stores a custom text, so the settings fields
     * show these on first use.
     */
    public static final String DEFAULT_INCOMING_CALL_MESSAGE = "Hi Incoming Call from";
    public static final String DEFAULT_OUTGOING_CALL_MESSAGE = "Hi Outgoing Call to";
    public static final String DEFAULT_INCOMING_SMS_MESSAGE = "Hi Sms received from";
    public static final String DEFAULT_OUTGOING_SMS_MESSAGE = "Hi Sms sent to";

    /**
     * Per SharedPreferences, putting a null value removes the key, after which the getters return
     * their defaults again.
     */
    public static void setSharedPreference(Context ctx, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setBooleanSharedPreference(Context ctx, String key, boolean value) {
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setIntSharedPreference(Context ctx, String key, int value) {
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Unlike the three-argument overload, returns null for a key never written, so a caller can
     * tell an unset key from any stored string.
     */
    public static String getSharedPreference(Context ctx, String key) {
        String value = "";
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (pref.contains(key)) {
            value = pref.getString(key, value);
        } else {
            return null;
        }
        return value;
    }

    /**
     * Example: before the incoming SMS text is edited, reading INCOMING_SMS_MESSAGE with
     * DEFAULT_INCOMING_SMS_MESSAGE returns that default; once the fragment stores "Message from",
     * that text is returned instead.
     */
    public static String getSharedPreference(Context ctx, String key, String defaultValue) {
        String value = "";
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (pref.contains(key)) {
            value = pref.getString(key, value);
        } else {
            return defaultValue;
        }
        return value;
    }

    /**
     * defaultValue is a boxed Boolean that is unboxed on both paths, so it must not be null.
     */
    public static boolean getBooleanSharedPreference(Context ctx, String key, Boolean defaultValue) {
        boolean value;
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (pref.contains(key)) {
            value = pref.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
        return value;
    }

    /**
     * Follows the same contains-first order as the other getters, so a stored 0 is returned as 0,
     * not replaced by defaultValue.
     */
    public static int getIntSharedPreference(Context ctx, String key, int defaultValue) {
        int value;
        SharedPreferences pref = ctx.getSharedPreferences(APP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (pref.contains(key)) {
            value = pref.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
        return value;
    }
}
