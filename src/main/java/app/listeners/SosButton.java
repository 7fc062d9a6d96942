/*
 * Draws a round, raised SOS push button and reports taps to a single Action. Touches animate
 * currentRadius between a rest depth and a pressed depth, and every animation frame redraws the
 * button so its face sinks toward its base. The state field chooses red or accent colours. It also
 * decides whether a countdown ring filled from progress or a 90-degree sending arc placed by
 * startAngle is drawn. setSent and setIdle switch state, label and subtitle together and refresh
 * the content description read by screen readers. The view measures itself as a square.
 */
package app.listeners;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import br.com.cymera.crianca.ui.HomeActivity;

import callbacks.Action;
import kotlin.text.StringsKt;

public final class SosButton extends View {

    /**
     * baseRadius (14dp) and pressedRadius (4dp) are the depth offsets of the button face, not the
     * radius of its circle. Both are truncated to whole pixels before being stored.
     */
    public final float baseRadius;
    public final float pressedRadius;
    /**
     * Moves between baseRadius and pressedRadius during animatePress and is read on every draw.
     */
    public float currentRadius;

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF circleRect = new RectF();
    /**
     * Kept so that a new press or release, or detaching the view, can cancel the animation that is
     * running.
     */
    public ValueAnimator pressAnimator;
    public ValueAnimator resetAnimator;
    /**
     * Invoked from performClick after the standard click handling.
     */
    public Action touchListener;
    public ButtonState state = ButtonState.PARADO;
    public float progress = 0f;      // 0..1 (contagem)
    public float startAngle;         // início do arco (animação enviando)
    public String label = "SOS";
    public String subtitle = "";

    public SosButton(HomeActivity activity) {
        super(activity);
        baseRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, activity.getResources().getDisplayMetrics());
        pressedRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, activity.getResources().getDisplayMetrics());
        currentRadius = baseRadius;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        subtitlePaint.setColor(0xF2FFFFFF);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        setClickable(true);
        setFocusable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("Botão de pedir ajuda");
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting the Button class name lets accessibility services announce this custom view as
        // a button.
        info.setClassName(android.widget.Button.class.getName());
    }

    public final void animatePress(boolean pressed) {
        float to = pressed ? pressedRadius : baseRadius;
        // The old animator is cancelled and the new one starts from currentRadius, so a quick
        // release continues from wherever the press stopped instead of jumping. A press takes 70
        // ms and a release takes 150 ms.
        if (pressAnimator != null) pressAnimator.cancel();
        pressAnimator = ValueAnimator.ofFloat(currentRadius, to);
        pressAnimator.setDuration(pressed ? 70 : 150);
        pressAnimator.addUpdateListener(animation -> {
            currentRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
        pressAnimator.start();
    }

    public final void setSent(String title, String sub) {
        // Any pending reset animation is cancelled before the state is replaced. Progress returns
        // to 0 so no partial countdown ring remains.
        cancelResetAnimation();
        state = ButtonState.ENVIADO;
        label = title;
        subtitle = sub;
        progress = 0f;
        setContentDescription(title + ". " + sub);
        invalidate();
    }

    public final void setIdle(String title, String sub) {
        cancelResetAnimation();
        state = ButtonState.PARADO;
        label = title;
        subtitle = sub;
        progress = 0f;
        setContentDescription(title + ". " + sub);
        invalidate();
    }

    private void drawButton(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        final float cx = w / 2f;
        final float margin = ChatTheme.dpToPx(getContext(), 10);
        // Example at density 2 on a 300px square: margin is 20px and baseRadius is 28px, so radius
        // = 150 - 20 - 28 = 102px. That leaves room for the ring, drawn 18px outside the face with
        // a 14px stroke, whose outer edge is about 127px from the centre.
        final float radius = Math.min(w, h) / 2f - margin - baseRadius;
        // faceY: centro da face do botão; cy: centro da base, abaixo da face
        final float faceY = h / 2f + (baseRadius - currentRadius) / 2f;
        // At rest (currentRadius 28px at density 2), faceY is h/2 and the base centre sits 28px
        // lower. Fully pressed (8px), faceY moves down 10px and the base centre sits at h/2 + 18,
        // so the face sinks onto its base.
        final float cy = currentRadius + faceY;

        final int accent = ChatTheme.getAccentColor(getContext());
        final int buttonTop = state == ButtonState.ENVIADO
                ? (ChatTheme.isNightMode(getContext()) ? 0xFF14874A : 0xFF00612A)
                : 0xFFA81E1E;
        final int buttonBottom = state == ButtonState.ENVIADO ? accent : 0xFFD93A3A;
        final int buttonGradient = state == ButtonState.ENVIADO
                ? ChatTheme.blendColors(accent, 0xFFFFFFFF, 0.35f)
                : 0xFFF26B6B;
        final float radiusScale = currentRadius / baseRadius;

        // Shadow alpha follows depth: 30 at rest. Pressed, with a scale of 4/14, it would be 8, so
        // it is raised to the floor of 12.
        int shadowAlpha = (int) (30 * radiusScale);
        if (shadowAlpha < 12) shadowAlpha = 12;
        shadowPaint.setColor(Color.argb(shadowAlpha, 0, 0, 0));
        circleRect.set(cx - radius * .80f, cy + radius * .72f, cx + radius * .80f, cy + radius * 1.02f + currentRadius * .4f);
        canvas.drawOval(circleRect, shadowPaint);

        circlePaint.setColor(buttonTop);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        circlePaint.setColor(state == ButtonState.ENVIADO
                ? ChatTheme.blendColors(accent, 0xFF000000, 0.45f)
                : 0xFF7C1414);
        // The darker colour is clipped to the band from 0.35 radius below the base centre
        // downward, so only the lower edge shows as the button's side.
        canvas.save();
        canvas.clipRect(cx - radius, cy + radius * .35f, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.restore();

        float gradientRadius = radius * 1.45f;
        float gradientX = cx - radius * .35f;
        float gradientY = (float) (faceY - radius * .4f);
        // The gradient is rebuilt on every draw because its centre follows faceY, which moves
        // during the press animation.
        RadialGradient gradient = new RadialGradient(
                gradientX,
                gradientY,
                gradientRadius,
                new int[]{buttonGradient, buttonBottom, ChatTheme.blendColors(buttonBottom, 0xFF000000, 0.18f)},
                new float[]{0f, .55f, 1f},
                Shader.TileMode.CLAMP
        );
        gradientPaint.setShader(gradient);
        canvas.drawCircle(cx, faceY, radius, gradientPaint);

        highlightPaint.setShader(null);
        // Highlight alpha runs from 46 at rest down to about 32 fully pressed, that is 46 × (0.6 +
        // 0.4 × 4/14).
        highlightPaint.setColor(Color.argb((int) (46 * (.6f + radiusScale * .4f)), 0xFF, 0xFF, 0xFF));
        circleRect.set(cx - radius * .62f, faceY - radius * .78f, cx + radius * .62f, faceY - radius * .16f);
        canvas.drawOval(circleRect, highlightPaint);

        // Anel de contagem / envio
        if (state == ButtonState.CONTAGEM || state == ButtonState.ENVIANDO) {
            float stroke = ChatTheme.dpToPx(getContext(), 7f);
            ringPaint.setStrokeWidth(stroke);
            float ringMargin = radius + ChatTheme.dpToPx(getContext(), 9f);
            // The ring sits 9dp outside the face and is centred on faceY, so it moves down with
            // the face when the button is pressed.
            circleRect.set(cx - ringMargin, faceY - ringMargin, cx + ringMargin, faceY + ringMargin);

            // trilha
            ringPaint.setColor(Color.argb(46, 255, 255, 255));
            canvas.drawCircle(cx, faceY, ringMargin, ringPaint);

            // progresso
            ringPaint.setColor(0xFFFFFFFF);
            if (state == ButtonState.CONTAGEM) {
                // sweep cresce no sentido anti-horário iniciando no topo
                float sweep = 360f * progress;
                canvas.drawArc(circleRect, -90f, -sweep, false, ringPaint);
            } else {
                // "enviando": arco de 90 graus a partir de startAngle
                canvas.drawArc(circleRect, startAngle, 90f, false, ringPaint);
            }
        }

        // Labels of one or two characters get larger text at 0.86 of the radius. Longer ones, such
        // as the default "SOS", use 0.56.
        float textSize = radius * (label.length() <= 2 ? .86f : .56f);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textOffset = (StringsKt.isBlank(subtitle) ? 0f : radius * .12f);
        // Subtracting half of ascent plus descent centres the glyphs vertically on faceY. With a
        // non-blank subtitle the label is lifted 0.12 radius to make room below it, and the
        // subtitle baseline sits 0.4 radius under the label's.
        float textY = faceY - (fm.ascent + fm.descent) / 2f - textOffset;
        canvas.drawText(label, cx, textY, textPaint);

        if (!StringsKt.isBlank(subtitle)) {
            subtitlePaint.setTextSize(radius * .155f);
            canvas.drawText(subtitle, cx, textY + radius * .4f, subtitlePaint);
        }
    }

    public final void setAoTocar(Action listener) {
        touchListener = listener;
    }

    public final Action getAoTocar() {
        return touchListener;
    }

    public final ButtonState getEstado() {
        return state;
    }

    /**
     * Works when resetAnimator is null and always leaves it null afterwards.
     */
    public final void cancelResetAnimation() {
        if (resetAnimator != null) resetAnimator.cancel();
        resetAnimator = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both animators are stopped on detach so their update listeners stop invalidating a view
        // that is no longer shown.
        cancelResetAnimation();
        if (pressAnimator != null) pressAnimator.cancel();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored: the smaller of the two offered sizes is used for both sides. A
        // size of 0 on either side therefore gives a 0x0 view.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawButton(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animatePress(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                animatePress(false);
                return true;
            case MotionEvent.ACTION_UP:
                animatePress(false);
                // só aciona clique se soltar dentro da view
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= getWidth() && event.getY() <= getHeight()) {
                    performClick();
                }
                return true;
            default:
                // Other actions, such as moves, go to the default View handling.
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any standard click listener and sends the click accessibility
        // event, and then touchListener runs. A click triggered through performClick, and not only
        // a finger lift inside the view, reaches the same Action.
        super.performClick();
        Action listener = touchListener;
        if (listener != null) listener.run();
        return true;
    }
}
