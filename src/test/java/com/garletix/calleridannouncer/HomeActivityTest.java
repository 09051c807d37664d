/*
 * Runs HomeActivity and its settings screens under Robolectric the way a user would: launching
 * from the launcher intent, clicking views by id, pressing back, dragging seek bars with touch
 * events and answering permission requests by hand. Each click or back is followed by idling the
 * main looper, so fragment changes and posted work finish before the assertions. Settings are
 * checked through the saved preferences, and by relaunching a fresh activity that must show what
 * was left. AnnouncerServiceTest reuses the static helpers.
 */
package com.garletix.calleridannouncer;

import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECEIVE_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garletix.calleridannouncer.utils.AppPreferences;
import com.garletix.calleridannouncer.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    static HomeActivity launch() {
        // getLaunchIntentForPackage yields null unless the manifest declares a launcher entry for
        // this package.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.garletix.calleridannouncer")).setup().get();
        // Idling after setup lets work the activity posts at start, such as the first permission
        // request, run before the caller looks.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Class<?> shown(HomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getClass();
    }

    static void click(HomeActivity activity, int id) {
        // performClick runs the view's click listener directly; the idle that follows lets any
        // fragment transaction it commits finish.
        activity.findViewById(id).performClick();
        idle();
    }

    static void back(HomeActivity activity) {
        activity.onBackPressed();
        idle();
    }

    /** A finger put down in the middle of the bar and lifted at x. */
    static void drag(SeekBar bar, float x) {
        long time = SystemClock.uptimeMillis();
        // A SeekBar sets its progress from the finger's x across its width, so an x equal to the
        // width gives the maximum and 0 gives 0. All three events share one timestamp and a y of
        // 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowActivity.PermissionsRequest asked(HomeActivity activity, String permission) {
        // Only the first permission of the last request is compared, since requestPermission asks
        // for one at a time. The request is returned so callers can tell a new request from an old
        // one with assertSame.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        return request;
    }

    private void answer(HomeActivity activity, String permission, boolean granted) {
        if (granted) {
            // The grant is recorded before the callback, so this permission already counts as held
            // when the activity checks the next one.
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(100, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * The expected order is phone state, outgoing calls, contacts, then SMS, each asked only after
     * the previous one is answered.
     */
    @Test
    public void startShowsHomeAndAsksForEachMissingPermissionInTurn() {
        HomeActivity activity = launch();
        assertEquals(HomeFragment.class, shown(activity));
        asked(activity, READ_PHONE_STATE);
        answer(activity, READ_PHONE_STATE, true);
        ShadowActivity.PermissionsRequest first = asked(activity, PROCESS_OUTGOING_CALLS);
        // When a rationale is to be shown, a denial makes the activity ask again with a new
        // request object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PROCESS_OUTGOING_CALLS, true);
        answer(activity, PROCESS_OUTGOING_CALLS, false);
        ShadowActivity.PermissionsRequest again = asked(activity, PROCESS_OUTGOING_CALLS);
        assertNotSame(first, again);
        // denied for good: not asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PROCESS_OUTGOING_CALLS, false);
        answer(activity, PROCESS_OUTGOING_CALLS, false);
        assertSame(again, asked(activity, PROCESS_OUTGOING_CALLS));
        // A later grant of the same permission still moves the flow on to contacts.
        answer(activity, PROCESS_OUTGOING_CALLS, true);
        asked(activity, READ_CONTACTS);
        answer(activity, READ_CONTACTS, true);
        asked(activity, RECEIVE_SMS);
    }

    @Test
    public void homeSavesMasterSwitchesShowsSummariesAndOpensEachScreen() {
        // The incoming call switch is turned off and repeat set to 3, so both should show in the
        // summaries.
        AppPreferences.setBooleanSharedPreference(app, "switch_call_incoming", false);
        AppPreferences.setIntSharedPreference(app, "repeat", 3);
        Utils.saveLocale(app, Locale.FRANCE);
        HomeActivity activity = launch();

        // Summaries name only the switches that are on. With incoming off and outgoing off by
        // default, the caller line names silent mode and unknown calls, while the SMS line also
        // names incoming.
        assertEquals("Announce in silent mode, Announce unknown calls", text(activity, R.id.tvCallerSubTitle));
        assertEquals("Announce all incoming SMS, Announce in silent mode, Announce unknown SMS",
                text(activity, R.id.tvSmsSubTitle));
        assertEquals("France - French", text(activity, R.id.tvLanguageSubtitle));
        // Pitch and rate show 1.0, which the unsaved default of 100 percent gives, and the
        // interval shows its default of 2.
        assertEquals("Pitch : 1.0 , Speech Rate : 1.0 , Repeat : 3 Time , Repeat Interval : 2 Seconds",
                text(activity, R.id.tvAnnouncementSubTitle));

        // Both master switches start on, so one click each should save false. Reading them back
        // with a default of true means only a saved false passes.
        click(activity, R.id.switchCaller);
        click(activity, R.id.switchSms);
        assertFalse(AppPreferences.getBooleanSharedPreference(app, "switch_caller", true));
        assertFalse(AppPreferences.getBooleanSharedPreference(app, "switch_sms", true));

        int[] icons = {R.id.ivCaller, R.id.ivSms, R.id.ivLanguage, R.id.ivSettings};
        Class<?>[] screens = {CallerSettingsFragment.class, SmsSettingsFragment.class, LanguageFragment.class,
                SettingsFragment.class};
        // Each icon must open its own screen, and back must return to Home before the next icon is
        // tried.
        for (int i = 0; i < icons.length; i++) {
            click(activity, icons[i]);
            assertEquals(screens[i], shown(activity));
            back(activity);
            assertEquals(HomeFragment.class, shown(activity));
        }
    }

    /**
     * Flips the four switches and types both messages on the screen that the icon opens, leaves
     * the app with the last field still focused, then opens the screen again and finds them as left.
     */
    private void checkSettingsScreen(int icon, int[] switches, boolean[] defaults, int incoming, int outgoing) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = home.get();
        click(activity, icon);
        // Each switch is checked against its default before the click that flips it.
        for (int i = 0; i < switches.length; i++) {
            assertEquals(defaults[i], ((CompoundButton) activity.findViewById(switches[i])).isChecked());
            click(activity, switches[i]);
        }
        EditText in = (EditText) activity.findViewById(incoming);
        EditText out = (EditText) activity.findViewById(outgoing);
        // The outgoing field loses focus before the pause and the incoming one never does. The
        // check therefore covers text typed into a field that was left and into one still being
        // edited.
        out.requestFocus();
        out.setText("Dialling");
        in.requestFocus();
        in.setText("Ring from");
        home.pause().stop();

        // This new activity starts after the old one has stopped, so it can only show the values
        // through what was saved.
        activity = launch();

        click(activity, icon);
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!defaults[i], ((CompoundButton) activity.findViewById(switches[i])).isChecked());
        }
        assertEquals("Ring from", text(activity, incoming));
        assertEquals("Dialling", text(activity, outgoing));
    }

    @Test
    public void callSettingsAreSavedAndShownAgain() {
        // These defaults match SettingsModel: incoming on, outgoing off, unknown on and silent
        // mode on.
        checkSettingsScreen(R.id.ivCaller,
                new int[]{R.id.switchIncomingCall, R.id.switchOutgoingCall, R.id.switchUnknownCall, R.id.switchSilentMode},
                new boolean[]{true, false, true, true}, R.id.etIncomingCall, R.id.etOutgoingCall);
    }

    @Test
    public void smsSettingsAreSavedAndShownAgain() {
        checkSettingsScreen(R.id.ivSms,
                new int[]{R.id.switchIncomingSms, R.id.switchOutgoingSms, R.id.switchUnknownSms, R.id.switchSilentModeSms},
                new boolean[]{true, false, true, true}, R.id.etIncomingSms, R.id.etOutgoingSms);
    }

    @Test
    public void speechSettingsAreSavedAndShownAgain() {
        HomeActivity activity = launch();
        click(activity, R.id.ivSettings);
        SeekBar rate = (SeekBar) activity.findViewById(R.id.speechRateSeekBar);
        assertEquals(100, rate.getProgress());
        // Dragging rate to the right end gives 200 (2.0) and pitch to the left end gives 0 (0.0),
        // as the summary below shows.
        drag(rate, rate.getWidth());
        drag((SeekBar) activity.findViewById(R.id.pitchSeekBar), 0);
        click(activity, R.id.radio2Time);
        click(activity, R.id.radio5Second);
        back(activity);
        assertEquals("Pitch : 0.0 , Speech Rate : 2.0 , Repeat : 2 Time , Repeat Interval : 5 Seconds",
                text(activity, R.id.tvAnnouncementSubTitle));

        // Reopening the screen must restore both bars and both radio choices from what was saved.
        click(activity, R.id.ivSettings);
        assertEquals(200, ((SeekBar) activity.findViewById(R.id.speechRateSeekBar)).getProgress());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.pitchSeekBar)).getProgress());
        assertEquals(R.id.radio2Time, ((RadioGroup) activity.findViewById(R.id.groupRepeat)).getCheckedRadioButtonId());
        assertEquals(R.id.radio5Second, ((RadioGroup) activity.findViewById(R.id.groupInterval)).getCheckedRadioButtonId());
    }

    @Test
    public void languageScreenListsTheEnginesLanguagesAndSavesThePickedOne() {
        // Two voices give the engine two locales, France with a country and German without, which
        // are listed as "France - French" and "German".
        ShadowTextToSpeech.addVoice(new Voice("fr", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false,
                Collections.<String>emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("de", Locale.GERMAN, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false,
                Collections.<String>emptySet()));
        HomeActivity activity = launch();
        click(activity, R.id.ivLanguage);
        // The language screen builds its own engine, and its list is filled once that engine's
        // init reports success.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view);
        // Items are keyed by their shown name, so the check ignores the order of the list.
        Map<String, View> items = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            items.put(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString(), list.getChildAt(i));
        }
        assertEquals(new HashSet<>(Arrays.asList("France - French", "German")), items.keySet());
        // Picking an item saves it and returns to Home, whose subtitle then shows the new
        // language.
        items.get("German").performClick();
        idle();
        assertEquals(HomeFragment.class, shown(activity));
        assertEquals("German", text(activity, R.id.tvLanguageSubtitle));

        click(activity, R.id.ivLanguage);
        // A failed engine start leaves the list empty.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycle_view)).getChildCount());
    }
}
