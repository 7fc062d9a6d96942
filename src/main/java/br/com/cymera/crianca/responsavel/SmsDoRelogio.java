package br.com.cymera.crianca.responsavel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Triple;

/**
 * Os SMS trocados com o relógio: interpreta os avisos que ele manda
 * ({@link #interpretar}), monta o texto de um recado ({@link #montarRecado})
 * e o envia pelo SmsManager ({@link #enviarRecado}).
 */
public final class SmsDoRelogio {

    /** Prefixos das mensagens do relógio. */
    public static final String PREFIXO_EMERGENCIA = "EMERGENCIA GUARDIAO";
    public static final String PREFIXO_BEM = "GUARDIAO TUDO BEM:";
    public static final String PREFIXO_POSICAO = "GUARDIAO POSICAO:";
    public static final String PREFIXO_MSG = "GUARDIAO MSG de ";

    private static final String TAG = "GkSmsResp";

    public static final SmsDoRelogio INSTANCE = new SmsDoRelogio();

    /**
     * Latitude needs 1–2 integer digits and longitude 1–3, each with at least two decimals.
     * "-23.55, -46.63" matches; whole numbers like "-23, -46" do not.
     */
    private static final Pattern RE_COORD =
            Pattern.compile("(-?\\d{1,2}\\.\\d{2,}),\\s*(-?\\d{1,3}\\.\\d{2,})");
    private static final Pattern RE_LINK = Pattern.compile("https?://\\S+");
    /**
     * Takes the first H:MM or HH:MM anywhere in the text, not necessarily a time of day.
     */
    private static final Pattern RE_HORA = Pattern.compile("\\b(\\d{1,2}:\\d{2})\\b");

    private SmsDoRelogio() {}

    /** Aviso reconhecido num SMS do relógio. */
    public static abstract sealed class Evento
            permits Evento.Emergencia, Evento.TudoBem, Evento.Posicao, Evento.Recado {
        /** Texto do SMS como chegou, só aparado nas pontas. */
        private final String texto;

        private Evento(@NonNull String texto) {
            this.texto = texto;
        }

        public final String getTexto() { return texto; }

        public static final class Emergencia extends Evento {
            private final String nome;   // null se a frase não trouxer um nome
            private final Double lat, lng;
            private final String link;   // null sem coordenadas
            private final String hora;   // "H:MM" ou "HH:MM" tirado do texto
            public Emergencia(String nome, Double lat, Double lng, String link,
                              String hora, @NonNull String texto) {
                super(texto); this.nome = nome; this.lat = lat; this.lng = lng;
                this.link = link; this.hora = hora;
            }

            public final String getHora() { return hora; }
            public final Double getLat() { return lat; }
            public final String getLink() { return link; }
            public final Double getLng() { return lng; }
            public final String getNome() { return nome; }
        }

        public static final class TudoBem extends Evento {
            private final String nome;
            private final Double lat, lng;
            private final String link;
            public TudoBem(String nome, Double lat, Double lng, String link,
                           @NonNull String texto) {
                super(texto); this.nome = nome; this.lat = lat; this.lng = lng;
                this.link = link;
            }

            public final Double getLat() { return lat; }
            public final String getLink() { return link; }
            public final Double getLng() { return lng; }
            public final String getNome() { return nome; }
        }

        public static final class Posicao extends Evento {
            private final String nome;
            private final Double lat, lng;
            private final String link;
            public Posicao(String nome, Double lat, Double lng, String link,
                           @NonNull String texto) {
                super(texto); this.nome = nome; this.lat = lat; this.lng = lng;
                this.link = link;
            }

            public final Double getLat() { return lat; }
            public final String getLink() { return link; }
            public final Double getLng() { return lng; }
            public final String getNome() { return nome; }
        }

        /** Recado livre que VEIO do relógio para a família. */
        public static final class Recado extends Evento {
            private final String de;
            private final String corpo;
            public Recado(@NonNull String de, @NonNull String corpo, @NonNull String texto) {
                super(texto); this.de = de; this.corpo = corpo;
            }

            public final String getCorpo() { return corpo; }
            public final String getDe() { return de; }
        }
    }

    /**
     * Interpreta o corpo de um SMS recebido. null = não é do Guardião (mensagem
     * de operadora, SMS de banco, outro app): ignora sem log.
     */
    @Nullable
    public Evento interpretar(@Nullable String corpoOriginal) {
        String texto = corpoOriginal == null ? "" : corpoOriginal.trim();
        if (texto.isBlank()) return null;
        // Prefixes and names are matched on the accentless text, so markers like " esta" also
        // catch "está". Coordinates and links come from the original text.
        String sa = Textos.INSTANCE.semAcento(texto);

        Triple<Double, Double, String> coord = extrairCoordenadas(texto);

        if (sa.regionMatches(true, 0, PREFIXO_EMERGENCIA, 0, PREFIXO_EMERGENCIA.length())) {
            String resto = depoisDoPrefixo(sa, PREFIXO_EMERGENCIA);
            // The name is cut at whichever marker appears first. The result comes from the
            // accentless text, so it has no accents.
            String nome = nomeAntes(resto, Arrays.asList(
                    " apertou", " pediu", " precisa", " esta", ".", ",", " as ", " http"));
            return new Evento.Emergencia(nome,
                    coord == null ? null : coord.getFirst(),
                    coord == null ? null : coord.getSecond(),
                    coord == null ? null : coord.getThird(),
                    extrairHora(sa), texto);
        }
        if (sa.regionMatches(true, 0, PREFIXO_POSICAO, 0, PREFIXO_POSICAO.length())) {
            String resto = depoisDoPrefixo(sa, PREFIXO_POSICAO);
            String nome = nomeAntes(resto, Arrays.asList(
                    " esta", " as ", ":", ".", ",", " -", " http", " em "));
            return new Evento.Posicao(nome,
                    coord == null ? null : coord.getFirst(),
                    coord == null ? null : coord.getSecond(),
                    coord == null ? null : coord.getThird(), texto);
        }
        if (sa.regionMatches(true, 0, PREFIXO_BEM, 0, PREFIXO_BEM.length())) {
            String resto = depoisDoPrefixo(sa, PREFIXO_BEM);
            String nome = nomeAntes(resto, Arrays.asList(
                    " esta", " as ", ":", ".", ",", " -", " http", " avisou", " disse"));
            return new Evento.TudoBem(nome,
                    coord == null ? null : coord.getFirst(),
                    coord == null ? null : coord.getSecond(),
                    coord == null ? null : coord.getThird(), texto);
        }
        if (sa.regionMatches(true, 0, PREFIXO_MSG, 0, PREFIXO_MSG.length())) {
            // Sender and body are cut from the original text, so they keep their accents. The
            // split is at the first ':', so the body may itself contain colons, but the sender
            // cannot.
            String resto = texto.substring(Math.min(PREFIXO_MSG.length(), texto.length()));
            int dois = resto.indexOf(':');
            // A colon right after the prefix, or none at all, means no sender: the SMS is ignored.
            if (dois <= 0) return null;
            String de = resto.substring(0, dois).trim();
            String corpo = resto.substring(dois + 1).trim();
            if (de.isBlank() || corpo.isBlank()) return null;
            return new Evento.Recado(de, corpo, texto);
        }
        return null;
    }

    private String depoisDoPrefixo(String sa, String prefixo) {
        int i = Math.min(prefixo.length(), sa.length());
        // corta ":", espaço ou "-" colados logo após o prefixo
        String r = sa.substring(i);
        int j = 0;
        while (j < r.length() && (r.charAt(j) == ':' || r.charAt(j) == ' ' || r.charAt(j) == '-')) j++;
        return r.substring(j);
    }

    /** O nome vem ANTES do verbo: corta no primeiro marcador, sem diferenciar maiúsculas. */
    private String nomeAntes(String sa, List<String> marcadores) {
        int cut = sa.length();
        for (String m : marcadores) {
            int p = indiceIgnorandoCaixa(sa, m);
            if (p >= 0 && p < cut) cut = p;
        }
        String nome = sa.substring(0, cut).trim();
        // Names over 40 characters are rejected as likely sentence fragments.
        if (nome.isBlank() || nome.length() > 40) return null;
        // sem LETRA não é nome (pega o "12" de um "12:45 -23.55, -46.63" sem hora à vista)
        boolean temLetra = false;
        for (int i = 0; i < nome.length(); i++) {
            if (Character.isLetter(nome.charAt(i))) { temLetra = true; break; }
        }
        if (!temLetra) return null;
        return nome;
    }

    /** Primeira posição de {@code alvo} em {@code s} sem diferenciar maiúsculas; -1 se não há. */
    private static int indiceIgnorandoCaixa(String s, String alvo) {
        for (int i = 0; i + alvo.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, alvo, 0, alvo.length())) return i;
        }
        return -1;
    }

    /** Latitude, longitude e link de mapa achados no texto; null sem coordenada válida. */
    @Nullable
    public Triple<Double, Double, String> extrairCoordenadas(@NonNull String texto) {
        Matcher m = RE_COORD.matcher(texto);
        if (!m.find()) return null;
        Double lat = paraDouble(m.group(1));
        Double lng = paraDouble(m.group(2));
        if (lat == null || lng == null) return null;
        // Values the pattern accepts but that are off the globe, such as latitude 95.00, are
        // discarded.
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return null;
        String link = null;
        Matcher lk = RE_LINK.matcher(texto);
        while (lk.find()) {
            String c = aparaPontuacao(lk.group());
            // só vale o link que traz a própria coordenada do texto
            if (c.contains(m.group(1))) {
                link = c;
                break;
            }
        }
        if (link == null) {
            // Locale.US forces a dot as the decimal separator. Example: -23.55, -46.63 becomes
            // "q=-23.55000,-46.63000".
            link = "https://maps.google.com/?q=" + String.format(
                    Locale.US, "%.5f,%.5f", lat, lng);
        }
        return new Triple<>(lat, lng, link);
    }

    /** Converte para Double; null se o texto não for um número. */
    private static Double paraDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Tira do fim do link a pontuação que a frase colou nele. */
    private static String aparaPontuacao(String s) {
        int fim = s.length();
        while (fim > 0) {
            char c = s.charAt(fim - 1);
            if (c != '.' && c != ',' && c != ')' && c != ';') break;
            fim--;
        }
        return s.substring(0, fim);
    }

    @Nullable
    public String extrairHora(@NonNull String texto) {
        Matcher m = RE_HORA.matcher(texto);
        return m.find() ? m.group(1) : null;
    }

    /** Resultado do envio de um recado: o responsável vê se foi ou por quê não. */
    public static final class Envio {
        private final boolean ok;
        private final String motivo; // quando !ok

        public Envio(boolean ok, String motivo) { this.ok = ok; this.motivo = motivo; }

        public final String getMotivo() { return motivo; }

        public final boolean getOk() { return ok; }
    }

    /** Obtém o SmsManager do aparelho; null se ele não o entregar. */
    @Nullable
    private SmsManager obterSmsManager(@NonNull Context ctx) {
        try {
            // From Android 12 (S) the SmsManager comes from getSystemService; older versions use
            // getDefault.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return ctx.getSystemService(SmsManager.class);
            }
            return SmsManager.getDefault();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Envia um recado do responsável a um número direto pelo SmsManager, sem
     * avisos de envio ou entrega. Sem permissão, sem chip pronto, sem serviço
     * de SMS ou com falha no envio, devolve um {@link Envio} com o motivo.
     */
    @NonNull
    public Envio enviarRecado(@NonNull Context ctx, @NonNull String telefone,
                              @Nullable String nome, @NonNull String texto) {
        Context app = ctx.getApplicationContext();
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return new Envio(false, "a permissão de enviar SMS está negada");
        }
        boolean temChip;
        try {
            TelephonyManager tm = (TelephonyManager)
                    app.getSystemService(Context.TELEPHONY_SERVICE);
            // Only SIM_STATE_READY counts; an exception while asking also counts as no chip.
            temChip = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Throwable t) {
            temChip = false;
        }
        if (!temChip) {
            return new Envio(false, "sem chip pronto neste aparelho");
        }
        SmsManager sms = obterSmsManager(app);
        if (sms == null) {
            return new Envio(false, "o aparelho não entregou o serviço de SMS");
        }
        // O recado segue no formato do relógio: "GUARDIAO MSG de X: ...", sem acento.
        String msg = montarRecado(nome, texto);
        try {
            // divideMessage splits text longer than one SMS. The receiving side joins the parts
            // back in order.
            ArrayList<String> partes = sms.divideMessage(msg);
            // With null sent and delivery intents, success means only that the radio accepted the
            // text, not that it was delivered.
            sms.sendMultipartTextMessage(telefone.trim(), null, partes, null, null);
            android.util.Log.i(TAG, "recado por SMS entregue ao radio para "
                    + Textos.INSTANCE.mascarar(telefone));
            return new Envio(true, null);
        } catch (Exception e) {
            android.util.Log.w(TAG, "recado por SMS falhou: " + e.getMessage());
            return new Envio(false,
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * O texto de um recado no formato do relógio ("GUARDIAO MSG de X: ..."),
     * sem acento; sem nome, o remetente vira "Familia".
     */
    @NonNull
    public String montarRecado(@Nullable String nome, @NonNull String texto) {
        Textos textos = Textos.INSTANCE;
        // Colons in the name become spaces, so the reader's split at the first ':' falls right
        // after the sender.
        String n = textos.semAcento(nome).replace(":", " ").trim();
        if (n.isBlank()) n = "Familia";
        return textos.semAcento(PREFIXO_MSG + n + ": " + texto).trim();
    }
}
