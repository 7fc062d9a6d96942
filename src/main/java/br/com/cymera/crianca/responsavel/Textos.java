package br.com.cymera.crianca.responsavel;

import java.text.Normalizer;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

/** Helpers de texto compartilhados pelo app do responsável. */
public final class Textos {
    public static final Textos INSTANCE = new Textos();

    private Textos() {}

    /** Chave de busca: primeiro nome, sem acentos e em minúsculas. */
    public static String chaveNome(String nome) {
        // Accents are stripped before lowercasing, and Locale.ROOT keeps the result the same under
        // any device locale; "Érica Souza" gives "erica".
        String semAcento =
                semAcento(primeiroNome(nome)).toLowerCase(java.util.Locale.ROOT);
        return semAcento;
    }

    /** Mantém só o primeiro nome ("Ana Clara Silva" -> "Ana"). */
    public static String primeiroNome(String nome) {
        // Null, empty or all-space input gives "".
        if (nome == null) return "";
        String t = StringsKt.trim(nome).toString();
        if (t.isEmpty()) return "";
        // Primeiro pedaço não vazio, separando por espaços.
        for (String p : t.split("\\s+")) if (!StringsKt.isBlank(p)) return p;
        return "";
    }

    /** Nome aparado, ou o padrão quando vier vazio ou "null". */
    public final String nomeOu(String valor, String padrao) {
        String limpo = valor == null ? null : StringsKt.trim(valor).toString();
        if (limpo != null && !limpo.isEmpty()) {
            // Only the exact lowercase text "null", after trimming, maps to padrao; "NULL" is
            // returned as is.
            if (limpo.equals("null")) {
                return padrao;
            } else {
                return limpo;
            }
        } else {
            return padrao;
        }
    }

    /** Compara os últimos oito dígitos dos dois números; com menos de oito, não são o mesmo. */
    public static boolean mesmoTelefone(String a, String b) {
        String dA = soDigitos(a);
        String dB = soDigitos(b);
        // Fewer than eight digits on either side is never a match, even when both numbers are
        // identical.
        if (dA.length() < 8 || dB.length() < 8) return false;
        // "+55 (11) 91234-5678" and "91234-5678" both end in "12345678", so they match.
        return StringsKt.takeLast(dA, 8).equals(StringsKt.takeLast(dB, 8));
    }

    /** Máscara curta: só os dígitos, os últimos quatro visíveis. */
    public final String mascarar(String numero) {
        String d = soDigitos(numero);
        // Four digits or fewer always show as "****", with no digit visible.
        if (d.length() <= 4) return "****";
        StringBuilder resto = new StringBuilder();
        for (int i = 0; i < d.length() - 4; i++) resto.append('*');
        // "(11) 98765-4321" has 11 digits and becomes "*******4321".
        return resto + StringsKt.takeLast(d, 4);
    }

    public static String soDigitos(String s) {
        StringBuilder o = new StringBuilder();
        // Null gives ""; Character.isDigit also accepts digits from other scripts, so those are
        // kept.
        for (char c : (s == null ? "" : StringsKt.trim(s).toString()).toCharArray())
            if (Character.isDigit(c)) o.append(c);
        return o.toString();
    }

    /** Remove acentos e normaliza espaços (nbsp -> espaço normal); mantém só ASCII imprimível e quebras de linha. */
    public static String semAcento(String s) {
        String t = s == null ? "" : s;
        // NFD splits "é" into "e" plus a combining mark, which the next pattern removes.
        String dec = Normalizer.normalize(t, Normalizer.Form.NFD);
        String titulo = Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(dec)
                .replaceAll("");
        // Must run before the filter below, which would otherwise drop the non-breaking space
        // instead of keeping a space.
        titulo = titulo.replace('\u00a0', ' ');
        StringBuilder filtrado = new StringBuilder();
        for (char c : titulo.toCharArray()) {
            // Tabs, carriage returns, emoji and letters with no decomposition, such as "ß", are
            // dropped.
            if ((c >= 32 && c < 127) || c == '\n') filtrado.append(c);
        }
        return filtrado.toString();
    }
}
