/*
 * Turns telephony broadcasts into announcement requests. onReceive recognises an outgoing call, a
 * ringing incoming call or a received SMS, and pulls the other party's number out of the
 * broadcast. speakCaller then packs that number into a start request for AnnouncerService. The
 * service tells calls from SMS by the intent action, and incoming from outgoing by a boolean
 * extra.
 */
package com.garletix.calleridannouncer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * It triggers announcement on incoming and outgoing calls and sms messages
 */
public class CallReceiver extends BroadcastReceiver {

    /**
     * Compared against getAction(); these strings are the platform's action names for SMS arrival
     * and call-state changes.
     */
    public static final String ACTION_INCOMING_SMS = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
    private static final String TAG = CallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "call receiver...");

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            speakCaller(context, true, phoneNumber, false);

        } else if (intent.getAction().equals(ACTION_PHONE_STATE)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String state = extras.getString(TelephonyManager.EXTRA_STATE);
                // A phone-state broadcast arrives for each state change, and only RINGING is
                // announced, so idle and off-hook transitions do nothing here.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    speakCaller(context, true, phoneNumber, true);
                }
            }

        } else if (intent.getAction().equals(ACTION_INCOMING_SMS)) {
            Object[] pdusObj = (Object[]) intent.getExtras().get("pdus");

            // The sender is read from the first PDU of the message.
            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
            String phoneNumber = currentMessage.getDisplayOriginatingAddress();

            speakCaller(context, false, phoneNumber, true);
        }


    }

    /**
     * isCall picks the CALL or SMS action and isIncoming goes in as extra_type; for example, an
     * incoming SMS produces action.announce.SMS with extra_type true.
     */
    private void speakCaller(Context context, boolean isCall, String number, boolean isIncoming) {
        Intent serviceIntent = new Intent(context, AnnouncerService.class);
        if (isCall) {
            serviceIntent.setAction("action.announce.CALL");
        } else {
            serviceIntent.setAction("action.announce.SMS");
        }
        serviceIntent.putExtra("extra_number", number);
        serviceIntent.putExtra("extra_type", isIncoming);

        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startService(serviceIntent);
    }

}
