/*
 * Actions for the messages screen, chosen by kind: 0 calls atualizar, 1 posts MensagemUiAction
 * kind 2 to the UI thread, 2 starts speech recognition, and any other value reports a speech
 * failure. Kind 2 works in steps: it checks that recognition is available, requests RECORD_AUDIO
 * through gravacaoLauncher when it is missing, then replaces the activity's recognizer and starts
 * listening. An unavailable service, a failed creation or a failed start each end in
 * onSpeechFailed(null).
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.SpeechRecognizer;

import br.com.cymera.crianca.ui.MensagensActivity;

/** Ações da MensagensActivity: recarregar, atualizar a tela, iniciar o reconhecimento de voz ou avisar falha da fala. */
public final class MensagensCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MensagensActivity activity;

    public MensagensCallback(MensagensActivity mensagensActivity, int kind) {
        this.kind = kind;
        this.activity = mensagensActivity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        final MensagensActivity mensagensActivity = this.activity;
        switch (kind) {
            case 0: {
                mensagensActivity.atualizar();
                break;
            }
            case 1: {
                mensagensActivity.runOnUiThread(new MensagemUiAction(mensagensActivity, 2));
                break;
            }
            case 2: {
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                Object available;
                try {
                    available = SpeechRecognizer.isRecognitionAvailable(mensagensActivity);
                } catch (Throwable th) {
                    available = kotlin.ResultKt.createFailure(th);
                }
                // A throw from isRecognitionAvailable counts as unavailable, so the user gets
                // onSpeechFailed rather than an exception.
                if (!(Boolean) (available instanceof kotlin.Result.Failure ? Boolean.FALSE : available)) {
                    mensagensActivity.onSpeechFailed(null);
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(mensagensActivity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    try {
                        mensagensActivity.gravacaoLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                    } catch (Throwable th) {
                        kotlin.ResultKt.createFailure(th);
                    }
                } else {
                    try {
                        // Any earlier recognizer is destroyed before a new one is created, so the
                        // activity keeps at most one. An error while destroying it is ignored.
                        SpeechRecognizer speechRecognizer = mensagensActivity.reconhecedor;
                        if (speechRecognizer != null) {
                            speechRecognizer.destroy();
                        }
                    } catch (Throwable th) {
                        kotlin.ResultKt.createFailure(th);
                    }
                    Object created;
                    try {
                        created = SpeechRecognizer.createSpeechRecognizer(mensagensActivity);
                    } catch (Throwable th) {
                        created = kotlin.ResultKt.createFailure(th);
                    }
                    // A throw from createSpeechRecognizer is treated like a null recognizer and
                    // reported through onSpeechFailed.
                    SpeechRecognizer speechRecognizer4 = (SpeechRecognizer) (created instanceof kotlin.Result.Failure ? null : created);
                    if (speechRecognizer4 == null) {
                        mensagensActivity.onSpeechFailed(null);
                    } else {
                        // The recognizer is stored before listening starts, so the destroy step
                        // above can release it on the next run.
                        mensagensActivity.reconhecedor = speechRecognizer4;
                        speechRecognizer4.setRecognitionListener(new SpeechResultListener(mensagensActivity));
                        // Asks for free-form recognition in Brazilian Portuguese with at most one
                        // result, so SpeechResultListener gets a single candidate.
                        Intent intentPutExtra = new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form").putExtra("android.speech.extra.LANGUAGE", "pt-BR").putExtra("android.speech.extra.MAX_RESULTS", 1);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intentPutExtra, "putExtra(...)");
                        Object started;
                        try {
                            speechRecognizer4.startListening(intentPutExtra);
                            started = unit;
                        } catch (Throwable th) {
                            started = kotlin.ResultKt.createFailure(th);
                        }
                        // A failure in started means startListening threw. The recognizer
                        // stays assigned.
                        if (started instanceof kotlin.Result.Failure) {
                            mensagensActivity.onSpeechFailed(null);
                        }
                    }
                }
                return unit;
            }
            default: {
                mensagensActivity.onSpeechFailed(null);
                break;
            }
        }
        // Cases 0, 1 and the default break out of the switch and return Unit here; case 2 returns
        // it from inside the switch.
        return kotlin.Unit.INSTANCE;
    }
}
