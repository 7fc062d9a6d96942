/*
 * Writes prefix plus message at warning level despite the name v; escrever only delegates, and a
 * null message prints as "null".
 */
package logging;

import android.util.Log;

/** Logs a prefix and a message under a tag (the message may be null). */
public final class Log2 {
    private Log2() {}

    public static void v(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }

    public static void escrever(String prefix, String message, String tag) {
        v(prefix, message, tag);
    }
}
