package app.listeners;

public final class Pendencia {
    public final h7.a_2 acao;
    public final String corpo;
    public final String rotulo;
    public final String titulo;

    public Pendencia(String str, String str2, String str3, h7.a_2 acao) {
        this.titulo = str;
        this.corpo = str2;
        this.rotulo = str3;
        this.acao = acao;
    }

    /**
     * All four fields must match, including acao, so equal texts with different action objects are
     * not equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Pendencia)) {
                return false;
            }
            Pendencia pendencia = (Pendencia) obj;
            if (!i7.i.a(this.titulo, pendencia.titulo)) {
                return false;
            }
            if (!i7.i.a(this.corpo, pendencia.corpo)) {
                return false;
            }
            if (!i7.i.a(this.rotulo, pendencia.rotulo)) {
                return false;
            }
            if (!i7.i.a(this.acao, pendencia.acao)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Every field is dereferenced here, so none may be null when hashing.
        return this.acao.hashCode() + a0.d_2.i(a0.d_2.i(this.titulo.hashCode() * 31, 31, this.corpo), 31, this.rotulo);
    }

    @Override
    public final String toString() {
        return "Pendencia(titulo=" + this.titulo + ", corpo=" + this.corpo + ", rotulo=" + this.rotulo + ", acao=" + this.acao + ')';
    }
}
