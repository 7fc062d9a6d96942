package br.com.cymera.crianca.responsavel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.cymera.crianca.R;

import kotlin.text.StringsKt;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Horários do portal, centralizados num ponto só para o parse (ISO ou informal, com espaço no
 * lugar do T) ficar igual em todas as telas.
 */
public final class Horario {

    public static final Horario INSTANCE = new Horario();

    /**
     * Locale pt-BR fixo.
     */
    private static final Locale PT = new Locale("pt", "BR");
    /**
     * DateTimeFormatter is immutable and thread-safe, so these shared static instances can be used
     * from any thread.
     */
    private static final DateTimeFormatter HHMM =
            DateTimeFormatter.ofPattern("HH:mm", PT);
    private static final DateTimeFormatter DIAHORA =
            DateTimeFormatter.ofPattern("dd/MM HH:mm", PT);

    private Horario() {}

    /**
     * Hora curta de um instante em ms: {@code HH:mm} se for hoje, {@code dd/MM HH:mm} se não.
     */
    @NonNull
    public static String curto(long ms) {
        // 0 is what ms() returns for an unreadable time, so it shows the placeholder. Negative
        // instants are shown the same way.
        if (ms <= 0) return "--:--";
        boolean hoje;
        try {
            // Calendar days are compared in the device's zone, not by 24-hour distance.
            hoje = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().equals(
                    Instant.now().atZone(ZoneId.systemDefault()).toLocalDate());
        } catch (Throwable e) {
            hoje = false;
        }
        return hoje ? hhmmMs(ms) : diaHoraMs(ms);
    }

    /** Como {@link #diaHora}, mas a partir do instante em milissegundos. */
    @NonNull
    public static String diaHoraMs(long ms) {
        if (ms <= 0) return "--/-- --:--";
        try {
            return DIAHORA.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
        } catch (Throwable e) {
            return "--/-- --:--";
        }
    }

    /** Data curta com hora de um horário do portal (ISO ou informal). "--/-- --:--" se inválido. */
    @NonNull
    public final String diaHora(String iso) {
        return diaHoraMs(ms(iso));
    }

    /** Tempo decorrido (agora, minutos, horas ou dias) desde uma hora do portal. */
    @NonNull
    public static String haQuanto(@NonNull Context ctx, String iso) {
        return haQuantoMs(ctx, ms(iso));
    }

    /** Tempo decorrido (agora, minutos, horas ou dias) desde o instante em ms. */
    @NonNull
    public static String haQuantoMs(@NonNull Context ctx, long ms) {
        if (ms <= 0) return ctx.getString(R.string.resp_nunca_visto);
        // Integer division truncates. 90 min gives "1 h", 47 h 59 gives "47 h", 48 h gives "2
        // days". A future instant gives min 0, which shows as "now".
        long min = (System.currentTimeMillis() - ms) / 60000L;
        if (min < 1) return ctx.getString(R.string.resp_agora);
        if (min < 60) return ctx.getString(R.string.resp_ha_min, (int) min);
        if (min < 60 * 48) return ctx.getString(R.string.resp_ha_h, (int) (min / 60));
        return ctx.getString(R.string.resp_ha_dias, (int) (min / (60 * 24)));
    }

    /** Hora curta de uma hora do portal. "--:--" se inválida. */
    @NonNull
    public static String hhmm(String iso) {
        return hhmmMs(ms(iso));
    }

    /** Como {@link #hhmm}, mas a partir do instante em milissegundos. */
    @NonNull
    public static String hhmmMs(long ms) {
        if (ms <= 0) return "--:--";
        try {
            return HHMM.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
        } catch (Throwable e) {
            return "--:--";
        }
    }

    /**
     * O instante de uma hora do portal, ou {@code null} se vier ilegível.
     *
     * <p>Aceita o formato ISO (com fuso) E o informal com espaço no lugar do T.
     */
    @Nullable
    public static Instant instante(String iso) {
        // Leading and trailing spaces are removed. Blank text and the literal "null" are
        // unreadable.
        String s = (iso == null) ? "" : StringsKt.trim((CharSequence) iso).toString();
        if (StringsKt.isBlank(s) || s.equals("null")) return null;
        try {
            // Attempts run from strictest to loosest. An ISO form with an offset is tried first,
            // then Instant's form, then the same two with a space in place of T.
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception e) {
            try {
                return Instant.parse(s);
            } catch (Exception e2) {
                try {
                    return OffsetDateTime.parse(s.replace(' ', 'T')).toInstant();
                } catch (Exception e3) {
                    try {
                        // Datetime SEM fuso é lido como UTC.
                        return LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
                    } catch (Exception e4) {
                        return null;
                    }
                }
            }
        }
    }

    /** Os milissegundos de uma hora do portal, ou 0 se vier ilegível. */
    public static long ms(String iso) {
        Instant d = instante(iso);
        // The epoch itself also becomes 0, so it is indistinguishable from an unreadable time.
        return (d == null) ? 0 : d.toEpochMilli();
    }
}
