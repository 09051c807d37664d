/*
 * Stand-in for the phone's speech engine, on top of Robolectric's ShadowTextToSpeech, which does
 * not shadow getAvailableLanguages(): like a phone's engine, it answers with the locales of the
 * voices that the engine has (ShadowTextToSpeech.addVoice).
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

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        Set<Locale> languages = new HashSet<>();
        for (Voice voice : getVoices()) {
            languages.add(voice.getLocale());
        }
        return languages;
    }
}
