/*
 * Passes Android speech-recognizer callbacks on to MensagensActivity. When the recognizer is
 * ready, it shows a notice under the key msg_falar_ouvindo. On an error, or when the result has no
 * usable text, it shows the msg_falar_nada notice. Otherwise it passes the first recognized
 * phrase, trimmed, to handleSpokenText. The remaining callbacks do nothing. Notices go through
 * mostrarAviso, with the text found by PermissionText from a key and a string resource.
 */
package app.listeners;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.util.Log;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.MensagensActivity;

import texts.PermissionText;

import java.util.ArrayList;

public final class SpeechResultListener implements RecognitionListener {

    /**
     * The listener keeps this activity for its whole life and sends every notice and result to it.
     */
    public final MensagensActivity activity;

    public SpeechResultListener(MensagensActivity mensagensActivity) {
        this.activity = mensagensActivity;
    }

    /**
     * The interface requires this callback, but the listener does not use it, like the other empty
     * ones below.
     */
    @Override // android.speech.RecognitionListener
    public final void onBeginningOfSpeech() {
    }

    @Override // android.speech.RecognitionListener
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override // android.speech.RecognitionListener
    public final void onEndOfSpeech() {
    }

    @Override // android.speech.RecognitionListener
    public final void onError(int error) {
        StringBuilder sb = new StringBuilder("reconhecimento de voz falhou: ");
        sb.append(error);
        // The numeric error code is only logged. Any failure shows the user the same notice as an
        // empty result.
        Log.w("GkMensagensTela", sb.toString());
        MensagensActivity mensagensActivity = this.activity;
        mensagensActivity.mostrarAviso(PermissionText.get(mensagensActivity, "msg_falar_nada", R.string.msg_falar_nada));
    }

    @Override // android.speech.RecognitionListener
    public final void onEvent(int eventType, Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public final void onPartialResults(Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public final void onReadyForSpeech(Bundle bundle) {
        MensagensActivity mensagensActivity = this.activity;
        mensagensActivity.mostrarAviso(PermissionText.get(mensagensActivity, "msg_falar_ouvindo", R.string.msg_falar_ouvindo));
    }

    @Override // android.speech.RecognitionListener
    public final void onRmsChanged(float rmsdB) {
    }

    @Override // android.speech.RecognitionListener
    public final void onResults(Bundle bundle) {
        String text;
        MensagensActivity mensagensActivity = this.activity;
        // "results_recognition" is the key of SpeechRecognizer.RESULTS_RECOGNITION. A null bundle
        // or a missing list is treated as no result.
        ArrayList<String> stringArrayList = bundle != null ? bundle.getStringArrayList("results_recognition") : null;
        // First recognition result, trimmed; empty when there is none.
        if (stringArrayList == null || (text = (String) kotlin.collections.CollectionsKt.firstOrNull(stringArrayList)) == null || (text = kotlin.text.StringsKt.trim(text).toString()) == null) {
            text = "";
        }
        // Input that is only whitespace trims to empty and shows the notice, so handleSpokenText
        // always gets non-blank text. For example, [" hello ", "yellow"] passes just "hello".
        if (text.length() == 0) {
            mensagensActivity.mostrarAviso(PermissionText.get(mensagensActivity, "msg_falar_nada", R.string.msg_falar_nada));
        } else {
            mensagensActivity.handleSpokenText(text);
        }
    }
}
