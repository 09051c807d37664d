/*
 * Edits the speech settings: pitch and speech rate from two seek bars, and repeat count and repeat
 * interval from two radio groups. onCreateView loads each stored value into its control before
 * attaching listeners, and every later user change is written straight to AppPreferences.
 * HomeFragment reads the same four keys and defaults for its settings summary.
 */
package com.garletix.calleridannouncer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.garletix.calleridannouncer.utils.AppPreferences;

public class SettingsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = SettingsFragment.class.getName();

    private AppCompatSeekBar seekBarSpeechRate;
    private AppCompatSeekBar seekBarPitch;
    private RadioGroup groupInterval;
    private RadioGroup groupRepeat;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null, false);

        seekBarSpeechRate = (AppCompatSeekBar) view.findViewById(R.id.speechRateSeekBar);
        seekBarPitch = (AppCompatSeekBar) view.findViewById(R.id.pitchSeekBar);
        groupInterval = (RadioGroup) view.findViewById(R.id.groupInterval);
        groupRepeat = (RadioGroup) view.findViewById(R.id.groupRepeat);

        // Progress is stored as is, so 100 means normal; HomeFragment divides by 100 and shows
        // 1.0.
        seekBarPitch.setProgress(AppPreferences.getIntSharedPreference(getContext(), "pitch", 100));
        seekBarSpeechRate.setProgress(AppPreferences.getIntSharedPreference(getContext(), "speech_rate", 100));
        seekBarSpeechRate.setOnSeekBarChangeListener(this);
        seekBarPitch.setOnSeekBarChangeListener(this);

        // Only 1, 2 and 3 map to a radio button; any other stored count leaves the group with
        // nothing checked.
        switch (AppPreferences.getIntSharedPreference(getContext(), "repeat", 1)){
            case 1:
                groupRepeat.check(R.id.radio1Time);
                break;
            case 2:
                groupRepeat.check(R.id.radio2Time);
                break;
            case 3:
                groupRepeat.check(R.id.radio3Time);
                break;
        }

        // The stored number is the interval in seconds, and only 2, 3 and 5 check a button; any
        // other value leaves the group unchecked.
        switch (AppPreferences.getIntSharedPreference(getContext(), "interval", 2)){
            case 2:
                groupInterval.check(R.id.radio2Second);
                break;
            case 3:
                groupInterval.check(R.id.radio3Second);
                break;
            case 5:
                groupInterval.check(R.id.radio5Second);
                break;
        }

        // These listeners go on after the initial check() calls, so loading the stored values does
        // not write them back. Each id maps to the number it stores; for example, radio5Second
        // stores 5.
        groupInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.radio2Second:
                        AppPreferences.setIntSharedPreference(getContext(), "interval", 2);
                        break;
                    case R.id.radio3Second:
                        AppPreferences.setIntSharedPreference(getContext(), "interval", 3);
                        break;
                    case R.id.radio5Second:
                        AppPreferences.setIntSharedPreference(getContext(), "interval", 5);
                }
            }
        });

        groupRepeat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.radio1Time:
                        AppPreferences.setIntSharedPreference(getContext(), "repeat", 1);
                        break;
                    case R.id.radio2Time:
                        AppPreferences.setIntSharedPreference(getContext(), "repeat", 2);
                        break;
                    case R.id.radio3Time:
                        AppPreferences.setIntSharedPreference(getContext(), "repeat", 3);
                }
            }
        });

        return view;
    }

    /**
     * Only user drags are saved, which also keeps the setProgress calls in onCreateView from
     * writing back. Any seek bar other than the speech-rate one is taken as pitch, which holds
     * because only these two register this listener.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser){
            if (seekBar.getId() == seekBarSpeechRate.getId()){
                AppPreferences.setIntSharedPreference(getContext(), "speech_rate", progress);
            }else {
                AppPreferences.setIntSharedPreference(getContext(), "pitch", progress);
            }
        }
    }

    /**
     * Required by the listener interface. Values are already saved on each progress change, so
     * nothing happens when a drag starts or ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
