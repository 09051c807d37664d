/*
 * Edits the call-announcement settings. onCreateView loads four on/off switches and two message
 * templates from AppPreferences, then attaches listeners that write each change straight back
 * under the same keys. Switches are saved through onCheckedChanged, which routes by view id; the
 * message fields are saved when they lose focus and again in onPause. HomeFragment reads the same
 * switch keys, with the same defaults, to build its call summary.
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

public class CallerSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat switchIncoming;
    private SwitchCompat switchOutgoing;
    private SwitchCompat switchUnknown;
    private SwitchCompat switchSilent;
    private EditText etIncomingCall;
    private EditText etOutgoingCall;

    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public CallerSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caller_settings, null, false);

        switchIncoming = (SwitchCompat) view.findViewById(R.id.switchIncomingCall);
        switchOutgoing = (SwitchCompat) view.findViewById(R.id.switchOutgoingCall);
        switchUnknown = (SwitchCompat) view.findViewById(R.id.switchUnknownCall);
        switchSilent = (SwitchCompat) view.findViewById(R.id.switchSilentMode);
        etIncomingCall = (EditText) view.findViewById(R.id.etIncomingCall);
        etOutgoingCall = (EditText) view.findViewById(R.id.etOutgoingCall);

        // Outgoing starts off, the other three start on.
        switchOutgoing.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_outgoing", false));
        switchUnknown.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_unknown", true));
        switchIncoming.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_incoming", true));
        switchSilent.setChecked(AppPreferences.getBooleanSharedPreference(getContext(), "switch_call_silent", true));
        // The templates fall back to these English phrases when nothing has been saved yet.
        etIncomingCall.setText(AppPreferences.getSharedPreference(getContext(), "incoming_call_message", "Hi Incoming Call from"));
        etOutgoingCall.setText(AppPreferences.getSharedPreference(getContext(), "outgoing_call_message", "Hi Outgoing Call to"));

        // messages are saved when the field loses focus
        etIncomingCall.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text is stored on focus loss; an edit still focused when the user leaves is
                // stored in onPause.
                if (!hasFocus){
                    AppPreferences.setSharedPreference(getContext(), "incoming_call_message", etIncomingCall.getText().toString());
                }
            }
        });

        etOutgoingCall.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    AppPreferences.setSharedPreference(getContext(), "outgoing_call_message", etOutgoingCall.getText().toString());
                }
            }
        });

        // Listeners are attached only after the initial setChecked calls, so loading the saved
        // values does not fire onCheckedChanged and write them back.
        switchIncoming.setOnCheckedChangeListener(this);
        switchOutgoing.setOnCheckedChangeListener(this);
        switchSilent.setOnCheckedChangeListener(this);
        switchUnknown.setOnCheckedChangeListener(this);

        return view;
    }

    /**
     * Saves both templates whatever their focus state, which covers a field still being edited
     * when the user navigates away; an unchanged value is simply written again.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppPreferences.setSharedPreference(getContext(), "incoming_call_message", etIncomingCall.getText().toString());
        AppPreferences.setSharedPreference(getContext(), "outgoing_call_message", etOutgoingCall.getText().toString());
    }

    /**
     * One listener serves all four switches, and the view id picks the preference key. For
     * example, turning switchOutgoingCall on stores switch_call_outgoing = true, which
     * HomeFragment then lists as "Announce all outgoing calls".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchIncomingCall:
                AppPreferences.setBooleanSharedPreference(getContext(), "switch_call_incoming", isChecked);
                break;
            case R.id.switchOutgoingCall:
                AppPreferences.setBooleanSharedPreference(getContext(), "switch_call_outgoing", isChecked);
                break;
            case R.id.switchUnknownCall:
                AppPreferences.setBooleanSharedPreference(getContext(), "switch_call_unknown", isChecked);
                break;
            case R.id.switchSilentMode:
                AppPreferences.setBooleanSharedPreference(getContext(), "switch_call_silent", isChecked);
            default:
                break;
        }
    }
}
