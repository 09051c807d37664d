/*
 * Shows the SMS announcement settings screen and keeps it in step with AppPreferences.
 * onCreateView loads four switch states and two message texts from stored keys, then attaches
 * listeners that write every change back to the same keys. Toggles go through onCheckedChanged,
 * which maps the switch's view id to its key. Message text is stored when a field loses focus and
 * again in onPause. Keys never saved fall back to these defaults: outgoing off, the other three
 * switches on, and the DEFAULT_*_SMS_MESSAGE texts.
 */
package com.garletix.calleridannouncer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garletix.calleridannouncer.utils.AppPreferences;

/**
 * The fragment is its own listener for all four switches, so one callback handles every toggle by
 * looking at the view id.
 */
public class SmsSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Views are looked up once in onCreateView and kept here so the listeners and onPause can
     * reach them; they stay null until the view has been created.
     */
    private SwitchCompat switchIncoming;
    private SwitchCompat switchOutgoing;
    private SwitchCompat switchUnknown;
    private SwitchCompat switchSilent;

    private EditText etIncomingSms;
    private EditText etOutgoingSms;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_settings, null, false);
        switchIncoming = (SwitchCompat) view.findViewById(R.id.switchIncomingSms);
        switchOutgoing = (SwitchCompat) view.findViewById(R.id.switchOutgoingSms);
        switchUnknown = (SwitchCompat) view.findViewById(R.id.switchUnknownSms);
        switchSilent = (SwitchCompat) view.findViewById(R.id.switchSilentModeSms);

        etIncomingSms = (EditText) view.findViewById(R.id.etIncomingSms);
        etOutgoingSms = (EditText) view.findViewById(R.id.etOutgoingSms);

        //retrieving switch states
        switchOutgoing.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_OUTGOING, false));
        // The defaults here must match the ones used wherever else these keys are read, or an
        // untouched switch would show a different state than the one acted on.
        switchUnknown.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_UNKNOWN, true));
        switchIncoming.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_INCOMING, true));
        switchSilent.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_SILENT, true));

        //retrieving custom incoming sms message
        etIncomingSms.setText(AppPreferences.getSharedPreference(getContext(), AppPreferences.INCOMING_SMS_MESSAGE, AppPreferences.DEFAULT_INCOMING_SMS_MESSAGE));

        //retrieving custom outgoing sms message
        etOutgoingSms.setText(AppPreferences.getSharedPreference(getContext(), AppPreferences.OUTGOING_SMS_MESSAGE, AppPreferences.DEFAULT_OUTGOING_SMS_MESSAGE));

        //setting listeners to understand when a user finishes data entry after string edit so that we can store the changes
        etIncomingSms.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Text is saved when the field loses focus; an edit still focused when the user
            // leaves is saved in onPause.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppPreferences.setSharedPreference(getContext(), AppPreferences.INCOMING_SMS_MESSAGE, etIncomingSms.getText().toString());
                }
            }
        });
        // Same save-on-blur rule as the incoming field, writing to the outgoing message key.
        etOutgoingSms.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppPreferences.setSharedPreference(getContext(), AppPreferences.OUTGOING_SMS_MESSAGE, etOutgoingSms.getText().toString());
                }
            }
        });

        //setting on change listeners
        switchIncoming.setOnCheckedChangeListener(this);
        // All four listeners are attached only after the states were restored above, so the
        // setChecked calls do not echo the loaded values back into storage.
        switchOutgoing.setOnCheckedChangeListener(this);
        switchSilent.setOnCheckedChangeListener(this);
        switchUnknown.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both fields are saved unconditionally, so an edit still under focus is kept even though
        // its focus listener never fired; rewriting an unchanged value has no visible effect.
        AppPreferences.setSharedPreference(getContext(), AppPreferences.INCOMING_SMS_MESSAGE, etIncomingSms.getText().toString());
        AppPreferences.setSharedPreference(getContext(), AppPreferences.OUTGOING_SMS_MESSAGE, etOutgoingSms.getText().toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch writes only its own boolean; an id not listed here falls to default and
        // stores nothing.
        switch (buttonView.getId()) {
            case R.id.switchIncomingSms:
                AppPreferences.setBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_INCOMING, isChecked);
                break;
            case R.id.switchOutgoingSms:
                AppPreferences.setBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_OUTGOING, isChecked);
                break;
            case R.id.switchUnknownSms:
                AppPreferences.setBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_UNKNOWN, isChecked);
                break;
            case R.id.switchSilentModeSms:
                AppPreferences.setBooleanSharedPreference(getContext(), AppPreferences.SWITCH_SMS_SILENT, isChecked);
                break;
            default:
                break;
        }
    }
}
