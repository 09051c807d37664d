/*
 * Looks up a contact's name for a phone number, and stores or rebuilds the announcement locale in
 * the preferences.
 */
package com.garletix.calleridannouncer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.Locale;

public class Utils {

    /**
     * The display name of the contact that has this phone number, or null when none has it.
     */
    public static String getContactName(Context ctx, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Uri.encode stops characters such as + or # in the number from changing the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = ctx.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching contact's name is used; finally closes the cursor on every
            // path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static void saveLocale(Context ctx, Locale locale) {
        // Language and country are stored apart, so a locale without a country, such as
        // Locale.GERMAN, stores an empty country.
        AppPreferences.setSharedPreference(ctx, AppPreferences.LANGUAGE, locale.getLanguage());
        AppPreferences.setSharedPreference(ctx, AppPreferences.COUNTRY, locale.getCountry());
    }

    /**
     * The locale picked on the language screen, else the device's default.
     */
    public static Locale getLocale(Context ctx) {
        String language = AppPreferences.getSharedPreference(ctx, AppPreferences.LANGUAGE);
        // No saved language means none has been picked yet.
        if (language == null) {
            return Locale.getDefault();
        }
        return new Locale(language, AppPreferences.getSharedPreference(ctx, AppPreferences.COUNTRY, ""));
    }
}
