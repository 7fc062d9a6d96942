/*
 * Immutable record of one chat message: a timestamp in emMs, the minha flag, three non-null
 * strings and an optional audioId. equals and hashCode cover every field, so two bubbles are equal
 * only when the timestamp and all content match. BubbleTimeComparator sorts these by emMs.
 */
package app.listeners;

public final class MessageBubble {

    public final long emMs;

    public final boolean minha;

    public final String autor;

    public final String texto;

    public final String rodape;

    public final Long audioId;

    /**
     * autor, texto and rodape must be non-null, and the checks throw before any field is set;
     * audioId alone may be null.
     */
    public MessageBubble(long emMs, boolean minha, String autor, String texto, String rodape, Long audioId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(autor, "autor");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(texto, "texto");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rodape, "rodape");
        this.emMs = emMs;
        this.minha = minha;
        this.autor = autor;
        this.texto = texto;
        this.rodape = rodape;
        this.audioId = audioId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MessageBubble)) {
            return false;
        }
        MessageBubble bolha = (MessageBubble) obj;
        if (this.emMs != bolha.emMs || this.minha != bolha.minha) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.autor, bolha.autor) || !kotlin.jvm.internal.Intrinsics.areEqual(this.texto, bolha.texto) || !kotlin.jvm.internal.Intrinsics.areEqual(this.rodape, bolha.rodape)) {
            return false;
        }
        // Null-aware comparison, so two bubbles that both lack an audioId still count as equal.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.audioId, bolha.audioId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains the fields in declaration order with the usual 31 multiplier, which keeps the
        // result consistent with equals.
        int partial = (Long.hashCode(this.emMs) * 31 + Boolean.hashCode(this.minha)) * 31;
        int hash = (((partial + this.autor.hashCode()) * 31 + this.texto.hashCode()) * 31
                + this.rodape.hashCode()) * 31;
        Long id = this.audioId;
        // A missing audioId adds 0 to the hash.
        return hash + (id == null ? 0 : id.hashCode());
    }

    @Override
    public final String toString() {
        return "Bolha(emMs=" + this.emMs + ", minha=" + this.minha + ", autor=" + this.autor + ", texto=" + this.texto + ", rodape=" + this.rodape + ", audioId=" + this.audioId + ")";
    }
}
