package app.listeners;

import java.util.Comparator;

import s3.a_2;

/**
 * Sorts bubbles by emMs. Every element must be a MessageBubble, or the cast throws.
 */
public final class BubbleTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return a_2.e(((MessageBubble) obj).emMs, ((MessageBubble) obj2).emMs);
    }
}
