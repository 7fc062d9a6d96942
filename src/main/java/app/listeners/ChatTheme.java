/*
 * Builds the chat screen's colors and rounded bubble backgrounds, switching between two fixed
 * palettes by the device's night-mode setting. Every color getter asks isNightMode and returns one
 * of two packed ARGB ints, so the result follows the current configuration at call time. The
 * bubble drawables take their stroke from getCardColor and convert dp sizes through dpToPx. The
 * short aliases near the end only forward to the main getters, so changing a main getter also
 * changes its alias.
 */
package app.listeners;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

public final class ChatTheme {
    /**
     * Builds a rectangle (shape 0) with rounded corners and a 1 dp outline; both sizes are given
     * in dp and turned into pixels here, so at density 2.0 a radius of 18 becomes 36 px and the
     * stroke 2 px.
     */
    public static final GradientDrawable createBubbleDrawable(Context context, int fillColor, int strokeColor, float radius) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setCornerRadius(dpToPx(context, radius));
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(dpToPx(context, 1.0f), strokeColor);
        return gradientDrawable;
    }

    public static GradientDrawable createDefaultBubbleDrawable(Context context, int mask, float radius) {
        // Bit 2 of the mask selects the default corner radius.
        if ((mask & 2) != 0) {
            radius = 18.0f;
        }
        // The fill follows night mode, and the outline always uses the card color, so the border
        // changes together with the palette.
        return createBubbleDrawable(context, isNightMode(context) ? -15459285 : -1, getCardColor(context), radius);
    }

    /**
     * Mixes two colors channel by channel, alpha included: ratio 0 gives color1 and ratio 1 gives
     * color2. Each channel is cut toward zero, so opaque black and opaque white at 0.5 give 127.5,
     * which becomes 127 per channel.
     */
    public static final int blendColors(int color1, int color2, float ratio) {
        float inverseRatio = 1f - ratio;
        float a = (Color.alpha(color1) * inverseRatio) + (Color.alpha(color2) * ratio);
        float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
        float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
        float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    public static final int dpToPx(Context context, float dp) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
        // The cast drops the fraction, so at density 1.5 a 1 dp value gives 1.5, which becomes 1
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static final int getAccentColor(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
        // Each getter below picks its night value when isNightMode is true and its light value
        // otherwise.
        return isNightMode(context) ? -14696093 : -16743366;
    }

    public static final int getCardColor(Context context) {
        return isNightMode(context) ? -14273974 : -1906448;
    }

    public static final int getHintTextColor(Context context) {
        return isNightMode(context) ? -7694166 : -10193781;
    }

    public static final int getInputBackgroundColor(Context context) {
        return isNightMode(context) ? -15721938 : -1050638;
    }

    public static final int getLinkColor(Context activity) {
        return isNightMode(activity) ? -4799790 : -13418155;
    }

    public static final int getOwnBubbleColor(Context context) {
        return isNightMode(context) ? -16051680 : -460036;
    }

    public static final int getSeparatorColor(Context activity) {
        return isNightMode(activity) ? -670398 : -5212160;
    }

    public static final int getSurfaceVariantColor(Context activity) {
        return isNightMode(activity) ? -15980006 : -1575444;
    }

    public static final int getTextPrimaryColor(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
        return isNightMode(context) ? -1511947 : -16051680;
    }

    // Names the pairing screen uses for the same palette.

    public static final int titleColor(Context context) {
        return getTextPrimaryColor(context);
    }

    public static final int bodyColor(Context context) {
        return getTextPrimaryColor(context);
    }

    public static final int subtitleColor(Context context) {
        return getHintTextColor(context);
    }

    public static final int mutedColor(Context context) {
        return getHintTextColor(context);
    }

    public static final int accentColor(Context context) {
        return getAccentColor(context);
    }

    /** Top stop of the screen gradient, as on the messages screen. */
    public static final int backgroundTop(Context context) {
        return getInputBackgroundColor(context);
    }

    /** Lower stops of the screen gradient, as on the messages screen. */
    public static final int backgroundBottom(Context context) {
        return getOwnBubbleColor(context);
    }

    /** The default card bubble with the given corner radius (mask as in createDefaultBubbleDrawable). */
    public static final GradientDrawable cardBackground(Context context, float radius, int mask) {
        // The radius and mask arguments are swapped here to match createDefaultBubbleDrawable,
        // which takes the mask first.
        return createDefaultBubbleDrawable(context, mask, radius);
    }

    public static final boolean isDark(Context context) {
        return isNightMode(context);
    }

    public static final boolean isNightMode(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
        // Masks uiMode with UI_MODE_NIGHT_MASK (48) and tests for UI_MODE_NIGHT_YES (32), so both
        // "no" and "undefined" count as light mode.
        return (context.getResources().getConfiguration().uiMode & 48) == 32;
    }
}
