/*
 * Hands a stored SosPanico.Resultado to callback: caseIndex 0 goes through
 * SosPanico.notificarResultado, and any other index goes through notificarResultadoDireto, so the
 * constructor's caller picks the delivery path.
 */
package br.com.cymera.crianca.sos;

import kotlin.jvm.functions.Function1;

/** Entrega o resultado do SOS ao callback; {@code caseIndex} escolhe a forma. */
public final class SosPanicoRunnable implements Runnable {
    public final int caseIndex;
    public final Function1 callback;
    public final SosPanico.Resultado resultado;

    public SosPanicoRunnable(Function1 callback, SosPanico.Resultado resultado, int caseIndex) {
        this.caseIndex = caseIndex;
        this.callback = callback;
        this.resultado = resultado;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0:
                SosPanico.notificarResultado(callback, resultado);
                return;
            // Not only index 1: every nonzero caseIndex ends up here.
            default:
                SosPanico.notificarResultadoDireto(callback, resultado);
                return;
        }
    }
}
