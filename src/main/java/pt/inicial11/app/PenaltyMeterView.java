/*
 * Draws a horizontal meter whose marker sweeps back and forth over a rounded gradient track, used
 * for the direction phase of a penalty and then its power phase. A ticker posted every 16ms moves
 * the value while the view is attached and running, and callers read the current position through
 * value(). setPowerMode switches the gradient and restarts the sweep from the middle. setRunning
 * starts or stops the ticker.
 */
package pt.inicial11.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Oscillating penalty meter used for both the direction and the power phase. */
final class PenaltyMeterView extends View {
    interface OnValueChangedListener { void onValueChanged(float value); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private Shader directionShader;
    private Shader powerShader;
    /**
     * Marker position as a fraction of the track width; the ticker keeps it between .02 and .98,
     * and direction is +1 or -1.
     */
    private float value = .5f;
    private float direction = 1f;
    private boolean powerMode;
    private boolean running = true;
    private OnValueChangedListener listener;

    PenaltyMeterView(Context context) {
        super(context);
        setFocusable(false);
    }

    float value() { return value; }

    void setListener(OnValueChangedListener listener) { this.listener = listener; }

    void setPowerMode(boolean power) {
        powerMode = power;
        value = .5f;
        direction = 1f;
        invalidate();
    }

    void setRunning(boolean running) {
        this.running = running;
        // Removing first means a repeated call to this method does not queue a second ticker.
        removeCallbacks(ticker);
        if (running && isAttachedToWindow()) post(ticker);
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        float stroke = dp(3);
        // Insets the track by the 3dp stroke; the max calls keep it from inverting on views
        // smaller than the stroke.
        track.set(stroke, stroke, Math.max(stroke, w - stroke), Math.max(stroke, h - stroke));
        directionShader = new LinearGradient(track.left, 0f, track.right, 0f, new int[]{
                Color.rgb(40, 120, 214), Color.rgb(104, 184, 255), Color.rgb(40, 120, 214)
        }, null, Shader.TileMode.CLAMP);
        // Red from stops 0 to .12 and .88 to 1, green from .43 to .57, and yellow at .28 and .72,
        // blended in between.
        powerShader = new LinearGradient(track.left, 0f, track.right, 0f, POWER_COLORS, POWER_STOPS, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dp(12);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        if (powerMode) {
            paint.setShader(powerShader);
            canvas.drawRoundRect(track, radius, radius, paint);
            paint.setShader(null);
        } else {
            paint.setShader(directionShader);
            canvas.drawRoundRect(track, radius, radius, paint);
            paint.setShader(null);
        }
        if (!powerMode) {
            paint.setColor(Color.argb(225, 255, 255, 255));
            paint.setTextSize(dp(8));
            paint.setFakeBoldText(true);
            // Labels sit 7dp inside each end; the right label is measured so that its last letter
            // ends 7dp from the right edge.
            canvas.drawText("ESQUERDA", track.left + dp(7), track.centerY() + dp(3), paint);
            canvas.drawText("DIREITA", track.right - dp(7) - paint.measureText("DIREITA"), track.centerY() + dp(3), paint);
            paint.setFakeBoldText(false);
        }
        // At value .5 on a 300px track starting at 8px, the marker sits at 158px. A translucent
        // dark 8dp bar is drawn under a 5dp white bar, and both overhang the track by 2dp.
        float x = track.left + track.width() * value;
        paint.setColor(Color.argb(90, 0, 0, 0));
        canvas.drawRoundRect(x - dp(4), track.top - dp(2), x + dp(4), track.bottom + dp(2), dp(3), dp(3), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(x - dp(2.5f), track.top - dp(2), x + dp(2.5f), track.bottom + dp(2), dp(2), dp(2), paint);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) post(ticker);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!running || !isAttachedToWindow()) return;
            // Direction moves .009 per tick and power .012, so a full sweep from .02 to .98 takes
            // about 107 ticks (about 1.7s) in direction mode or 80 ticks (about 1.3s) in power
            // mode.
            value += direction * (powerMode ? .012f : .009f);
            if (value >= .98f) { value = .98f; direction = -1f; }
            else if (value <= .02f) { value = .02f; direction = 1f; }
            invalidate();
            // Only direction-mode changes reach the listener; in power mode the position is only
            // available through value().
            if (listener != null && !powerMode) listener.onValueChanged(value);
            // Reschedules itself while running, at roughly 60 steps per second;
            // onDetachedFromWindow and setRunning remove it.
            postDelayed(this, 16L);
        }
    };

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    private static final int[] POWER_COLORS = {
            Color.rgb(227, 51, 51), Color.rgb(227, 51, 51), Color.rgb(246, 195, 68),
            Color.rgb(67, 220, 117), Color.rgb(67, 220, 117), Color.rgb(246, 195, 68),
            Color.rgb(227, 51, 51), Color.rgb(227, 51, 51)
    };
    private static final float[] POWER_STOPS = {0f, .12f, .28f, .43f, .57f, .72f, .88f, 1f};
}
