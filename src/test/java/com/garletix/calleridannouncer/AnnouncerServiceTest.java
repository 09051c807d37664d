/*
 * Drives AnnouncerService end to end under Robolectric. Each test sends the broadcast the system
 * would send, takes the service intent that the app's receiver starts, and runs it through one
 * service instance per test. A content provider registered under the contacts authority answers
 * phone lookups, so one number resolves to Alice and any other is unknown. Speech is checked on
 * the shadow of the most recently built TextToSpeech, whose init callback the test fires by hand.
 * Preferences change between broadcasts, and reset() follows whenever the service must read them
 * again.
 */
package com.garletix.calleridannouncer;

import static com.garletix.calleridannouncer.HomeActivityTest.click;
import static com.garletix.calleridannouncer.HomeActivityTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.garletix.calleridannouncer.utils.AppPreferences;
import com.garletix.calleridannouncer.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AnnouncerServiceTest {

    /**
     * Both numbers are digits only, so Uri.encode leaves them unchanged and the provider can
     * compare the last path segment with them as they are.
     */
    private static final String ALICE = "5551234";
    private static final String STRANGER = "5559876";

    /** The phone's contacts: Alice alone, found by PhoneLookup with her number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so it has the single display-name column
            // that getContactName reads. Any number but Alice's gets an empty cursor, which
            // getContactName turns into null.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals(ALICE)) {
                cursor.addRow(new Object[]{"Alice"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
    private ServiceController<AnnouncerService> service;

    @Before
    public void setUp() {
        // The provider is registered before each test, so the PhoneLookup query in getContactName
        // is answered by Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the system's broadcast and runs AnnouncerService with the intent that CallReceiver starts it with. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receiver on the main looper; without it, no service would have been
        // started yet.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built once per test and later broadcasts reuse it, so its speech engine
        // carries over between announcements.
        if (service == null) {
            service = Robolectric.buildService(AnnouncerService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
    }

    private static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private static Intent dialled(String number) {
        return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    }

    private static ShadowTextToSpeech engine() {
        // Returns the shadow of the latest TextToSpeech built, so after a rebuild it follows the
        // new engine.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The phone's engine reports that it is up. */
    private static void ready(int status) {
        engine().getOnInitListener().onInit(status);
        idle();
    }

    private static List<String> spoken() {
        return engine().getSpokenTextList();
    }

    /**
     * With repeat 2 and interval 3, the caller is said twice, the second time about 3000 ms after
     * the first.
     */
    @Test
    public void incomingCallSaysTheCallerTheSavedNumberOfTimesWithTheRingerSilenced() {
        AppPreferences.setIntSharedPreference(app, "repeat", 2);
        AppPreferences.setIntSharedPreference(app, "interval", 3);
        broadcast(ringing(ALICE));
        // Init is fired here without idling, so the following steps can walk the main looper one
        // task at a time.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("Hi Incoming Call from Alice"), spoken());

        // The first queued task leaves the ringer silent; running the remaining tasks restores it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // 2900 ms is just short of the 3 s interval, so the repeat has not been said yet. The next
        // 10 s pass that point, and no third utterance follows because repeat is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, spoken().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, spoken().size());

        broadcast(ringing(STRANGER));
        // STRANGER's lookup finds nothing, so the caller is spoken as Unknown.
        assertEquals("Hi Incoming Call from Unknown", engine().getLastSpokenText());

        // The ringer comes back after an utterance that fails, and after a call that comes while it is silenced.
        UtteranceProgressListener voice = engine().getUtteranceProgressListener();
        voice.onStart("100");
        voice.onError("100");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        voice.onStart("100");
        service.startCommand(0, 3);
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Destroying the service and then running ten more seconds of queued work checks that
        // nothing left scheduled fails once the service is gone.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /**
     * Checks each gate in turn: a phone state that is not ringing, silent mode, unknown callers
     * and both master switches.
     */
    @Test
    public void switchesAndSilentModeDecideWhatIsSaid() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        // An idle phone state starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // Silent mode is still announced while switch_call_silent keeps its default of on.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(ringing(ALICE));
        ready(TextToSpeech.SUCCESS);
        assertEquals("Hi Incoming Call from Alice", engine().getLastSpokenText());

        AppPreferences.setBooleanSharedPreference(app, "switch_call_silent", false);
        AppPreferences.setBooleanSharedPreference(app, "switch_call_unknown", false);
        AppPreferences.setBooleanSharedPreference(app, "switch_sms", false);
        ((AnnouncerApplication) app).reset();
        // The text is cleared so the null checks below see only what these broadcasts say.
        engine().clearLastSpokenText();
        broadcast(ringing(ALICE));
        assertNull(engine().getLastSpokenText());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The caller is unknown and the ringer is normal, so only switch_call_unknown can stop
        // this announcement.
        broadcast(ringing(STRANGER));
        assertNull(engine().getLastSpokenText());
        AppPreferences.setBooleanSharedPreference(app, "switch_caller", false);
        ((AnnouncerApplication) app).reset();
        broadcast(ringing(ALICE));
        broadcast(sms());
        // Neither the call nor the SMS is said once both master switches are off.
        assertNull(engine().getLastSpokenText());
    }

    /**
     * Outgoing calls are off by default, unlike incoming ones.
     */
    @Test
    public void outgoingCallIsSaidOnlyOnceSwitchedOn() {
        broadcast(dialled(ALICE));
        ready(TextToSpeech.SUCCESS);
        assertNull(engine().getLastSpokenText());

        AppPreferences.setBooleanSharedPreference(app, "switch_call_outgoing", true);
        ((AnnouncerApplication) app).reset();
        broadcast(dialled(ALICE));
        assertEquals("Hi Outgoing Call to Alice", engine().getLastSpokenText());
        // No reset() is needed here: SettingsModel holds no message text, and the next
        // announcement already uses the saved message.
        AppPreferences.setSharedPreference(app, "outgoing_call_message", "Calling");
        broadcast(dialled(ALICE));
        assertEquals("Calling Alice", engine().getLastSpokenText());
    }

    /** An SMS from Alice, as a GSM SMS-DELIVER PDU whose text is "Hi". */
    private static Intent sms() {
        // The hex text becomes bytes two characters at a time; for example "FF" parses to 255 and
        // casts to byte -1. The result is sent as the only element of the pdus Object array.
        String pdu = "00040781551532F4000062211121430000" + "02C834";
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{bytes});
    }

    @Test
    public void incomingSmsSaysTheSender() {
        broadcast(sms());
        ready(TextToSpeech.SUCCESS);
        // The sender's number resolves through Contacts, so the name is spoken, not the number.
        assertEquals("Hi Sms received from Alice", engine().getLastSpokenText());
    }

    private static Bundle voice() {
        // Reads the engine's private parameter bundle by reflection. The bundle holds pitch and
        // rate as whole numbers scaled by 100, so the 1.5 that SettingsModel makes of a saved 150
        // reads back as 150.
        return ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    }

    @Test
    public void savedSpeechSettingsReachTheVoiceAndChangesAfterHomePauses() {
        // FRANCE is made available so the saved locale is used as it is; the last test saves
        // GERMANY without this step.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        Utils.saveLocale(app, Locale.FRANCE);
        AppPreferences.setIntSharedPreference(app, "pitch", 150);
        AppPreferences.setIntSharedPreference(app, "speech_rate", 80);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        broadcast(ringing(ALICE));
        ready(TextToSpeech.SUCCESS);
        assertEquals(Locale.FRANCE, engine().getCurrentLanguage());
        assertEquals(150, voice().getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(80, voice().getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        click(home.get(), R.id.ivSettings);
        SeekBar pitch = (SeekBar) home.get().findViewById(R.id.pitchSeekBar);
        // Dragging to the full width sets the bar's maximum of 200. After Home pauses, the running
        // service's next announcement must use that value.
        drag(pitch, pitch.getWidth());
        home.pause();
        broadcast(ringing(ALICE));
        assertEquals(200, voice().getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void failedEngineIsRebuiltOnTheNextCallAndALanguageWithoutVoiceFallsBackToEnglish() {
        // GERMANY is saved without being made available, which drives the English fallback checked
        // at the end.
        Utils.saveLocale(app, Locale.GERMANY);
        broadcast(ringing(ALICE));
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ready(TextToSpeech.ERROR);
        // A failed init does not replace the engine by itself; the replacement waits for the next
        // call.
        assertSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        broadcast(ringing(ALICE));
        // The next call shuts the failed engine down and builds a new one.
        assertTrue(shadowOf(failed).isShutdown());
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        ready(TextToSpeech.SUCCESS);
        // Only the second call's text reaches the new engine.
        assertEquals(Collections.singletonList("Hi Incoming Call from Alice"), spoken());
        assertEquals(Locale.ENGLISH, engine().getCurrentLanguage());
    }
}
