/*
 * Speaks caller ID announcements for calls and text messages from a started service, using the
 * platform text-to-speech engine. Each announce intent carries a number and a direction; the
 * number is looked up as a contact, checked against the user's settings, turned into a message
 * from a stored template, and spoken. When the engine is not ready, the intent is kept and
 * replayed from onInit once the engine reports success. Each utterance silences the ringer while
 * it plays and restores the saved mode afterwards, and each finished utterance schedules the next
 * repeat through the handler until the repeat count runs out.
 */
package com.garletix.calleridannouncer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.garletix.calleridannouncer.utils.AppPreferences;
import com.garletix.calleridannouncer.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class AnnouncerService extends Service  implements TextToSpeech.OnInitListener
{
	private static final String TAG = AnnouncerService.class.getName();
	/**
	 * The extra holds a boolean that is true for an incoming call or message; a missing extra
	 * reads as outgoing.
	 */
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_NUMBER = "extra_number";
	public static final String ACTION_ANNOUNCE_CALL = "action.announce.CALL";
	public static final String ACTION_ANNOUNCE_SMS = "action.announce.SMS";
	/**
	 * Starts or keeps the service running without announcing; neither onStartCommand nor onInit
	 * speaks or builds an engine for this action.
	 */
	public static final String ACTION_START_LISTENER = "action.announce.LISTENER";
	private TextToSpeech textToSpeech=null;
	private SettingsModel settingsModel;
	private AudioManager audioManager;
	/**
	 * The user's ringer mode as read before speaking; the progress listener writes it back when an
	 * utterance ends or fails.
	 */
	private int ringerMode;
	// true from an utterance's start to its end, while this service has the ringer silenced
	private boolean ringerSilenced;
	/**
	 * Text of the current announcement, kept so that each delayed repeat speaks the same words.
	 */
	private String messageToSpeak;
	/**
	 * Remaining utterances: set to repeatMode for each announcement and decremented before each
	 * utterance. With repeatMode 2 the count goes 1 (speak), 0 (speak), -1 (stop), so the message
	 * is spoken twice; a repeatMode of 0 speaks nothing.
	 */
	private int speakCount = 0;
	/**
	 * Starts as ERROR so the first announcement finds the engine not ready and builds it; onInit
	 * overwrites it with the engine's result.
	 */
	private int textToSpeechStatus = TextToSpeech.ERROR;
	/**
	 * Created on the thread that creates the service, so its messages run there; every message,
	 * whatever it holds, speaks the next repeat.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			speakMessage();
		}
	};
	/**
	 * Overwritten on each start command, so if several commands arrive before the engine is up,
	 * onInit replays only the last one.
	 */
	private Intent myIntent;

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	// onStart is deprecated in favour of onStartCommand

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		myIntent = intent; // remember it so that we process in onInit
		// A sticky restart can deliver a null intent; in that case only the engine is brought up
		// and nothing is announced.
		if(intent == null || intent.getAction() == null)
		{
			initTextToSpeech();
			return START_STICKY;
		}
		
		if(intent.getAction().equals(ACTION_START_LISTENER))
			return START_STICKY;

		if(intent.getAction().equals(ACTION_ANNOUNCE_CALL)	|| intent.getAction().equals(ACTION_ANNOUNCE_SMS))
		{
			final String number = intent.getStringExtra(EXTRA_NUMBER);
			final boolean isIncoming = intent.getBooleanExtra(EXTRA_TYPE, false);
			final boolean isCall = intent.getAction().equals(ACTION_ANNOUNCE_CALL);
			// A null name from the contact lookup marks the caller as unknown.
			final String caller = Utils.getContactName(this, number);
			final boolean isUnknown = caller == null;

			// With the engine up, the announcement is spoken now; otherwise the else branch
			// rebuilds the engine and onInit replays this intent.
			if(textToSpeechStatus == TextToSpeech.SUCCESS && textToSpeech != null)
			{
				Log.e(TAG, "Caller:" + caller);
				Log.e(TAG, "Number:" + number);
				settingsModel = ((AnnouncerApplication) getApplicationContext()).getSettingsModel();
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				// Captured before anything is spoken, so onDone can put back the user's original
				// mode; while an utterance has the ringer silenced, the mode kept then stays.
				if(!ringerSilenced)
					ringerMode = audioManager.getRingerMode();
				// The count is reset before the setting checks below, so even an announcement they
				// then drop restarts the count of any repeats still pending.
				speakCount = settingsModel.repeatMode; // TODO this might not be proper place
				if(isCall)
				{
					if(settingsModel.callAnnouncement)
					{
						// Compared with the saved mode rather than the live one, so a ringer this
						// service silenced for speech is not taken for the user's silent mode.
						if(ringerMode == AudioManager.RINGER_MODE_SILENT && !settingsModel.callSilentModeAnnouncement)
							return START_STICKY;
						// An unknown caller is announced only with its own switch on.
						if(isUnknown && !settingsModel.callUnknownAnnouncement)
							return START_STICKY;
						// Unknown callers use the template for their direction without checking
						// the incoming or outgoing switch; with the default texts, an unknown
						// incoming call speaks "Hi Incoming Call from Unknown".
						if(isUnknown && settingsModel.callUnknownAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this,
									isIncoming ? "incoming_call_message" : "outgoing_call_message",
									isIncoming ? "Hi Incoming Call from" : "Hi Outgoing Call to");
							message+=" Unknown";
							speakOut(message);
						}
						else if(isIncoming && settingsModel.callIncomingAnnouncement)
						{
							// A known caller's name is appended after one space. A known caller
							// whose direction switch is off matches none of these branches, so
							// nothing is spoken.
							String message = AppPreferences.getSharedPreference(this, "incoming_call_message","Hi Incoming Call from");
							message += " " + caller;
							speakOut(message);
						}
						else if(!isIncoming && settingsModel.callOutgoingAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this, "outgoing_call_message","Hi Outgoing Call to");
							message += " " + caller;
							speakOut(message);
						}
					}
				}
				else if(settingsModel.smsAnnouncement)
				{
					// Same filters and order as for calls, using the SMS switches and templates.
					if(ringerMode == AudioManager.RINGER_MODE_SILENT	&& !settingsModel.smsSilentModeAnnouncement)
						return START_STICKY;
					if(isUnknown && !settingsModel.smsUnknownAnnouncement)
						return START_STICKY;
					if(isUnknown && settingsModel.smsUnknownAnnouncement)
					{
						String message =AppPreferences.getSharedPreference(this,
								isIncoming ? "incoming_sms_message" : "outgoing_sms_message",
								isIncoming ? "Hi Sms received from" : "Hi Sms sent to");
						message+=" Unknown";
						speakOut(message);
					}
					else if(isIncoming && settingsModel.smsIncomingAnnouncement)
					{
						String message = AppPreferences.getSharedPreference(this, "incoming_sms_message","Hi Sms received from");
						message += " " + caller;
						speakOut(message);
					}
					else if(!isIncoming && settingsModel.smsOutgoingAnnouncement)
					{
						String message = AppPreferences.getSharedPreference(this, "outgoing_sms_message","Hi Sms sent to");
						message += " " + caller;
						speakOut(message);
					}
				}
			}
			else
			{
				// An engine that is still starting or has failed is shut down and replaced; the
				// replacement's onInit then speaks this intent from myIntent.
				Log.e(TAG, "Not connected:" + textToSpeechStatus);
				if(textToSpeech != null)
				{
					textToSpeech.shutdown();
					textToSpeech = null;
				}
				initTextToSpeech();
			}
		}
		else
		{
			// Unrecognised actions only make sure the engine is running.
			initTextToSpeech();
		}

		return START_STICKY;

	}

	/**
	 * Builds a new engine unless one is already up; the engine reports back through onInit,
	 * because this service is passed as its init listener.
	 */
	private void initTextToSpeech()
	{
		if(textToSpeech != null && textToSpeechStatus == TextToSpeech.SUCCESS)
		{
			Log.e(TAG, "Already connected...");
			return;
		}
		// An engine that has not come up is shut down before it is replaced.
		if(textToSpeech != null)
			textToSpeech.shutdown();
		textToSpeech = new TextToSpeech(this, this);
		// audioManager and settingsModel, which the listener uses, are assigned before any speak
		// call, so they are set by the time it fires.
		textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{

			@Override
			public void onStart(final String utteranceId)
			{
				ringerSilenced = true;
				// ringerSilenced is set first, so a start command arriving during speech keeps
				// ringerMode as the user's mode instead of reading back SILENT.
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}

			@Override
			public void onError(final String utteranceId)
			{
				// A failed utterance restores the ringer but schedules no further repeat.
				ringerSilenced = false;
				audioManager.setRingerMode(ringerMode); // restore ringer mode
			}

			@Override
			public void onDone(final String utteranceId)
			{

				Log.e(TAG, "Done with speaking...");
				ringerSilenced = false;
				audioManager.setRingerMode(ringerMode); // restore ringer mode
				// Schedules the next repeat after repeatInterval × 1000 ms, so 3 gives a 3000 ms
				// pause; speakMessage then decides whether any repeat is left.
				handler.sendEmptyMessageDelayed(0, settingsModel.repeatInterval * 1000);
			}
		});
	}

	/**
	 * Speaks messageToSpeak once if the count allows, applying the current language, pitch and
	 * rate each time. speakOut calls it first, then the handler calls it after each finished
	 * utterance.
	 */
	private void speakMessage()
	{
		speakCount--;
		if(speakCount < 0)
		{
			Log.e(TAG, "Done with speak count");
			return;
		}
		// The configured locale is used when the engine reports any level of support,
		// LANG_AVAILABLE or better; otherwise English is used.
		final int lang = textToSpeech.isLanguageAvailable(settingsModel.locale);
		if(lang >= TextToSpeech.LANG_AVAILABLE)
			textToSpeech.setLanguage(settingsModel.locale);
		else
			textToSpeech.setLanguage(Locale.ENGLISH);
		textToSpeech.setPitch(settingsModel.pitch);
		textToSpeech.setSpeechRate(settingsModel.speechRate);

		// Lollipop and later take the parameters as a Bundle plus an utterance id argument; older
		// releases take a string map. Both play on the music stream and add to the queue rather
		// than cutting off speech already playing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			final Bundle bundle = new Bundle();
			bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "100");
			bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
			textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_ADD, bundle, new Random().nextInt(100) + "");
		}
		else
		{
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "100");
			map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_MUSIC);
			textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_ADD, map);
		}

	}

	private void speakOut(final String message)
	{
		// Stored before speaking so that later repeats from the handler reuse it; exceptions from
		// the engine are printed and not passed on to the start command.
		messageToSpeak = message;
		Log.e(TAG, "Message to speak:" + messageToSpeak);
		try
		{
			speakMessage();
		}
		catch(final Exception e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		if(textToSpeech != null)
		{
			textToSpeech.shutdown();
		}
		textToSpeech = null;
		// Repeats still queued would speak with no engine, so they go with it.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onInit(final int status)
	{
		textToSpeechStatus = status;
		Log.e(TAG, "init done..." + status);
		// A failed engine is not rebuilt here, or each new one that fails would build another;
		// the next start command shuts it down and builds a new one.
		if(status != TextToSpeech.SUCCESS)
			return;
		// A null intent needs no announcement; initTextToSpeech skips rebuilding when the engine
		// field is set and the status is success.
		if (myIntent == null || myIntent.getAction() == null){
			Log.e(TAG, "Tester:intent null: initTextToSpeech");
			initTextToSpeech();
		}
		else if(myIntent.getAction().equals(ACTION_START_LISTENER))
			return;
		else if(myIntent.getAction().equals(ACTION_ANNOUNCE_CALL)	|| myIntent.getAction().equals(ACTION_ANNOUNCE_SMS))
		{
			// Repeats the onStartCommand announcement logic, with the same filters and templates,
			// for the intent that arrived while the engine was starting. The returns here end only
			// the announcement, because onInit returns nothing.
			Log.e(TAG, "Tester:onStartCommand: call announce,sms announce came");
			final String number = myIntent.getStringExtra(EXTRA_NUMBER);
			final boolean isIncoming = myIntent.getBooleanExtra(EXTRA_TYPE, false);
			final boolean isCall = myIntent.getAction().equals(ACTION_ANNOUNCE_CALL);
			final String caller = Utils.getContactName(this, number);
			final boolean isUnknown = caller == null;
			
			if(textToSpeechStatus == TextToSpeech.SUCCESS && textToSpeech != null)
			{
				Log.e(TAG, "Caller:" + caller);
				Log.e(TAG, "Number:" + number);
				settingsModel = ((AnnouncerApplication) getApplicationContext()).getSettingsModel();
				Log.e(TAG, "Tester:call "+settingsModel.callAnnouncement);
				Log.e(TAG, "Tester: sms"+settingsModel.smsAnnouncement);
				
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if(!ringerSilenced)
					ringerMode = audioManager.getRingerMode();
				speakCount = settingsModel.repeatMode; // TODO this might not be proper place
				if(isCall)
				{
					if(settingsModel.callAnnouncement)
					{
						if(ringerMode == AudioManager.RINGER_MODE_SILENT && !settingsModel.callSilentModeAnnouncement)
							return;
						if(isUnknown && !settingsModel.callUnknownAnnouncement)
							return;
						if(isUnknown && settingsModel.callUnknownAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this,
									isIncoming ? "incoming_call_message" : "outgoing_call_message",
									isIncoming ? "Hi Incoming Call from" : "Hi Outgoing Call to");
							message+=" Unknown";
							speakOut(message);
						}
						else if(isIncoming && settingsModel.callIncomingAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this, "incoming_call_message","Hi Incoming Call from");
							message += " " + caller;
							speakOut(message);
						}
						else if(!isIncoming && settingsModel.callOutgoingAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this, "outgoing_call_message","Hi Outgoing Call to");
							message += " " + caller;
							speakOut(message);
						}
					}
				}
				else if(myIntent.getAction().equals(ACTION_ANNOUNCE_SMS))
				{
					// Reached only for SMS, since the action was already checked to be a call or
					// an SMS.
					if (settingsModel.smsAnnouncement) 
					{
						if(ringerMode == AudioManager.RINGER_MODE_SILENT	&& !settingsModel.smsSilentModeAnnouncement)
							return;
						if(isUnknown && !settingsModel.smsUnknownAnnouncement)
							return;
						if(isUnknown && settingsModel.smsUnknownAnnouncement)
						{
							String message =AppPreferences.getSharedPreference(this,
									isIncoming ? "incoming_sms_message" : "outgoing_sms_message",
									isIncoming ? "Hi Sms received from" : "Hi Sms sent to");
							message+=" Unknown";
							speakOut(message);
						}
						else if(isIncoming && settingsModel.smsIncomingAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this, "incoming_sms_message","Hi Sms received from");
							message += " " + caller;
							speakOut(message);
						}
						else if(!isIncoming && settingsModel.smsOutgoingAnnouncement)
						{
							String message = AppPreferences.getSharedPreference(this, "outgoing_sms_message","Hi Sms sent to");
							message += " " + caller;
							speakOut(message);
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "Not connected:" + textToSpeechStatus);
				if(textToSpeech != null)
				{
					textToSpeech.shutdown();
					textToSpeech = null;
				}
				initTextToSpeech();
			}
		}
		else
		{
			Log.e(TAG, "Tester:else ACTION_ANNOUNCE_CALL: initTextToSpeech");
			initTextToSpeech();
		}
 	}
}
