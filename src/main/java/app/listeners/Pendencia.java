/*
 * Holds a pending item: title, body, label and the action to run. equals compares all four fields,
 * and hashCode mixes all four. Two items with the same texts are equal only when their Function0
 * actions are also equal.
 */
package app.listeners;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class Pendencia {
    public final Function0 acao;
    public final String corpo;
    public final String rotulo;
    public final String titulo;

    public Pendencia(String str, String str2, String str3, Function0 acao) {
        this.titulo = str;
        this.corpo = str2;
        this.rotulo = str3;
        this.acao = acao;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference returns true at once. Otherwise the type is checked, then each field
        // is compared with null-aware areEqual, in the order titulo, corpo, rotulo, acao.
        if (this != obj) {
            if (!(obj instanceof Pendencia)) {
                return false;
            }
            Pendencia pendencia = (Pendencia) obj;
            if (!Intrinsics.areEqual(this.titulo, pendencia.titulo)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.corpo, pendencia.corpo)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.rotulo, pendencia.rotulo)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.acao, pendencia.acao)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes ((titulo*31 + corpo)*31 + rotulo)*31 + acao. Equal objects under equals produce
        // the same value, and int overflow simply wraps.
        return this.acao.hashCode() + ((this.titulo.hashCode() * 31 + this.corpo.hashCode()) * 31 + this.rotulo.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "Pendencia(titulo=" + this.titulo + ", corpo=" + this.corpo + ", rotulo=" + this.rotulo + ", acao=" + this.acao + ')';
    }
}
