/*
 * Shows the main screen: two master switches for call and SMS announcements, four icons that open
 * the settings screens, and one-line summaries of the caller, SMS, language and speech settings.
 * All values are read from AppPreferences, and the locale from Utils, each time onCreateView runs;
 * the defaults used here match those of the settings screens. Navigation goes through
 * addToBackStack, so returning from a settings screen rebuilds this view and the summaries show
 * the newly saved values.
 */
package com.garletix.calleridannouncer;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garletix.calleridannouncer.utils.AppPreferences;
import com.garletix.calleridannouncer.utils.Utils;

import java.util.Locale;

public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getName();

    private SwitchCompat switchSms;
    private SwitchCompat switchCaller;
    private ImageView settingsCaller;
    private ImageView settingsSms;
    private ImageView settingsLanguage;
    private ImageView settingsOther;
    private FragmentManager fragmentManager;
    private TextView tvCallerSubtitle;
    private TextView tvSmsSubtitle;
    private TextView tvLanguageSubtitle;
    private TextView tvSettingSubtitle;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null, false);
        // This is the manager that holds this fragment, the same one HomeActivity uses for the
        // frame, so replacements made here swap this screen out.
        fragmentManager = getFragmentManager();

        switchCaller = (SwitchCompat) view.findViewById(R.id.switchCaller);
        switchSms = (SwitchCompat) view.findViewById(R.id.switchSms);
        settingsCaller = (ImageView) view.findViewById(R.id.ivCaller);
        settingsSms = (ImageView) view.findViewById(R.id.ivSms);
        settingsLanguage = (ImageView) view.findViewById(R.id.ivLanguage);
        settingsOther = (ImageView) view.findViewById(R.id.ivSettings);
        tvCallerSubtitle = (TextView) view.findViewById(R.id.tvCallerSubTitle);
        tvSmsSubtitle = (TextView) view.findViewById(R.id.tvSmsSubTitle);
        tvLanguageSubtitle = (TextView) view.findViewById(R.id.tvLanguageSubtitle);
        tvSettingSubtitle = (TextView) view.findViewById(R.id.tvAnnouncementSubTitle);

        // Both master switches default to on. They are set before their listeners are attached, so
        // loading the values does not write them back.
        switchCaller.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), "switch_caller", true));
        switchSms.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), "switch_sms", true));

        switchCaller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setBooleanSharedPreference(getContext(), "switch_caller", isChecked);
            }
        });

        switchSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setBooleanSharedPreference(getContext(), "switch_sms", isChecked);
            }
        });

        settingsCaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToBackStack(new CallerSettingsFragment());
            }
        });

        settingsSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToBackStack(new SmsSettingsFragment());
            }
        });

        settingsLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language screen lists voices through a text-to-speech call that needs
                // Lollipop, so older devices get a toast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addToBackStack(new LanguageFragment());
                } else {
                    Toast.makeText(getContext(), "Language support is only for Lollipop and up devices", Toast.LENGTH_LONG).show();
                }
            }
        });

        settingsOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToBackStack(new SettingsFragment());
            }
        });

        // The summaries are built once per view creation, not on each preference change, so a
        // change made on another screen appears after returning here.
        setCallSubtitle();
        setSmsSubtitle();
        setSettingSubtitle();
        Locale locale = Utils.getLocale(getContext());
        // A locale with a country shows both parts; for example, English in the United States
        // reads "United States - English" on an English device. A language-only locale shows just
        // the language.
        if (locale.getDisplayCountry() != null && locale.getDisplayCountry().length() > 0) {
            tvLanguageSubtitle.setText(locale.getDisplayCountry() + " - " + locale.getDisplayLanguage());
        } else {
            tvLanguageSubtitle.setText(locale.getDisplayLanguage());
        }
        return view;
    }

    /**
     * Pitch and speech rate are stored as seek-bar progress, and dividing by 100 turns 100 into
     * 1.0. The defaults produce "Pitch : 1.0 , Speech Rate : 1.0 , Repeat : 1 Time , Repeat
     * Interval : 2 Seconds", and a stored pitch of 150 shows as 1.5. "Time" stays singular for any
     * count.
     */
    private void setSettingSubtitle() {
        String pitch = "Pitch : " + (double) AppPreferences.getIntSharedPreference(getContext(), "pitch", 100) / 100;
        String rate = " , Speech Rate : " + (double) AppPreferences.getIntSharedPreference(getContext(), "speech_rate", 100) / 100;
        String repeat = " , Repeat : " + AppPreferences.getIntSharedPreference(getContext(), "repeat", 1) + " Time";
        String interval = " , Repeat Interval : " + AppPreferences.getIntSharedPreference(getContext(), "interval", 2) + " Seconds";
        tvSettingSubtitle.setText(pitch + rate + repeat + interval);
    }

    /**
     * Each enabled option adds its phrase prefixed with ", ". With the defaults (incoming, silent
     * and unknown on), the result is "Announce all incoming calls, Announce in silent mode,
     * Announce unknown calls". With all four off, the builder stays empty and the subtitle is
     * blank.
     */
    private void setCallSubtitle() {
        StringBuilder stringBuilder = new StringBuilder();
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_incoming", true)) {
            stringBuilder.append(", Announce all incoming calls");
        }
        // Outgoing starts off, as on CallerSettingsFragment.
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_outgoing", false)) {
            stringBuilder.append(", Announce all outgoing calls");
        }
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_silent", true)) {
            stringBuilder.append(", Announce in silent mode");
        }
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_unknown", true)) {
            stringBuilder.append(", Announce unknown calls");
        }
        String text = stringBuilder.toString();
        // drop the leading ", "
        if (text.length() > 2) {
            text = text.substring(2);
        }
        tvCallerSubtitle.setText(text);
    }

    /**
     * Built the same way as the call summary, but from the switch_sms_* keys.
     */
    private void setSmsSubtitle() {
        StringBuilder stringBuilder = new StringBuilder();
        // The defaults match SmsSettingsFragment's: outgoing starts off, the other three on.
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_sms_incoming", true)) {
            stringBuilder.append(", Announce all incoming SMS");
        }
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_sms_outgoing", false)) {
            stringBuilder.append(", Announce all outgoing SMS");
        }
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_sms_silent", true)) {
            stringBuilder.append(", Announce in silent mode");
        }
        if (AppPreferences.getBooleanSharedPreference(getContext(), "switch_sms_unknown", true)) {
            stringBuilder.append(", Announce unknown SMS");
        }
        String text = stringBuilder.toString();
        // drop the leading ", "
        if (text.length() > 2) {
            text = text.substring(2);
        }
        tvSmsSubtitle.setText(text);
    }

    /**
     * Shows the host's interstitial first, so the host must be HomeActivity for the cast to
     * succeed. Unlike HomeActivity.replaceFragment, this replace is put on the back stack, so back
     * pops to this screen. A fragment already tagged with the same class name is removed first.
     */
    public void addToBackStack(Fragment fragment) {

        ((HomeActivity) getActivity()).showAdIfNotYet();

        Fragment oldFragment = fragmentManager
                .findFragmentByTag(fragment.getClass().getName());

        if (oldFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(oldFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.frameLayout, fragment, fragment.getClass().getName())
                .addToBackStack(null)
                .commit();
    }
}
