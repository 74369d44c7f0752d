/*
 * Speaks text aloud through TextToSpeech, switching the engine to Spanish (Spain) once its
 * asynchronous initialisation reports success.
 */
package com.solnevel.lojagasdistribuidor.Util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Lee en voz alta los avisos (TextToSpeech en espanol).
 */
public class ReproducirTextAudio implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;

    public ReproducirTextAudio(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(new Locale("es", "ES"));
        }
    }

    public void speak(String texto) {
        if (tts != null) {
            // QUEUE_FLUSH drops whatever is still queued, so a newer warning cuts off the previous
            // one.
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "lojagas");
        }
    }
}
