/*
 * Reads every announcement switch and speech setting from the saved preferences once, when
 * constructed, so each instance is a snapshot that later saves do not change. All switches default
 * to on except the two outgoing ones. Pitch and rate are stored as whole percentages and are
 * turned into multipliers here.
 */
package com.garletix.calleridannouncer;

import android.content.Context;

import com.garletix.calleridannouncer.utils.AppPreferences;
import com.garletix.calleridannouncer.utils.Utils;

import java.util.Locale;

/**
 * The saved preferences as AnnouncerService reads them, with the defaults that the settings
 * screens show.
 */
public class SettingsModel {

    /**
     * Master switches: when one is off, no call or no SMS is announced, whatever the detail
     * switches below say.
     */
    public boolean callAnnouncement;
    public boolean smsAnnouncement;

    public boolean callIncomingAnnouncement;
    public boolean callOutgoingAnnouncement;
    public boolean callUnknownAnnouncement;
    public boolean callSilentModeAnnouncement;

    public boolean smsIncomingAnnouncement;
    public boolean smsOutgoingAnnouncement;
    public boolean smsUnknownAnnouncement;
    public boolean smsSilentModeAnnouncement;

    /**
     * How many times an announcement is said (default once) and the wait in seconds between
     * repeats (default 2).
     */
    public int repeatMode;
    public int repeatInterval;
    // saved as percentages; 1.0 here is normal
    public float pitch;
    public float speechRate;
    /**
     * Comes from Utils.getLocale: the picked language, or the device default when none was saved.
     */
    public Locale locale;

    public SettingsModel(Context ctx) {
        callAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_CALLER, true);
        smsAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_SMS, true);

        callIncomingAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_CALL_INCOMING, true);
        callOutgoingAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_CALL_OUTGOING, false);
        callUnknownAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_CALL_UNKNOWN, true);
        callSilentModeAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_CALL_SILENT, true);

        smsIncomingAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_SMS_INCOMING, true);
        smsOutgoingAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_SMS_OUTGOING, false);
        smsUnknownAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_SMS_UNKNOWN, true);
        smsSilentModeAnnouncement = AppPreferences.getBooleanSharedPreference(ctx, AppPreferences.SWITCH_SMS_SILENT, true);

        repeatMode = AppPreferences.getIntSharedPreference(ctx, AppPreferences.REPEAT, 1);
        repeatInterval = AppPreferences.getIntSharedPreference(ctx, AppPreferences.INTERVAL, 2);
        // Dividing by 100f keeps the fraction, so a saved 150 gives 1.5 and a saved 80 gives 0.8;
        // integer division would give 1 and 0.
        pitch = AppPreferences.getIntSharedPreference(ctx, AppPreferences.PITCH, 100) / 100f;
        speechRate = AppPreferences.getIntSharedPreference(ctx, AppPreferences.SPEECH_RATE, 100) / 100f;
        locale = Utils.getLocale(ctx);
    }
}
