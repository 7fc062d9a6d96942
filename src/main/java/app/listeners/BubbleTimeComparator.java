/*
 * Orders MessageBubble objects by ascending emMs timestamp; arguments of any other type fail the
 * cast.
 */
package app.listeners;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class BubbleTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((MessageBubble) obj).emMs, ((MessageBubble) obj2).emMs);
    }
}
