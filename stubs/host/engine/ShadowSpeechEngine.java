/*
 * Stand-in for the phone's speech engine, on top of Robolectric's ShadowTextToSpeech, which does
 * not shadow getAvailableLanguages(): like a phone's engine, it answers with the locales of the
 * voices that the engine has (ShadowTextToSpeech.addVoice), or null while it is not up.
 */
package engine;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {

    private int status = TextToSpeech.ERROR;

    /** The listener that the engine reports its start to; what it reports is kept. */
    @Override
    public TextToSpeech.OnInitListener getOnInitListener() {
        // Unlike ShadowTextToSpeech, this returns a fresh wrapper, and only calls through it
        // record the status.
        final TextToSpeech.OnInitListener listener = super.getOnInitListener();
        return new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ShadowSpeechEngine.this.status = status;
                listener.onInit(status);
            }
        };
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        if (status != TextToSpeech.SUCCESS) {
            return null;
        }
        Set<Locale> languages = new HashSet<>();
        for (Voice voice : getVoices()) {
            languages.add(voice.getLocale());
        }
        return languages;
    }
}
