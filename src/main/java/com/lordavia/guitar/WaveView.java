/*
 * Draws nothing until start() stamps the start time. From then on, each onDraw derives the ripple
 * from the elapsed time and requests another frame until DURATION has passed, so no animator
 * object is needed. Calling start() again during a ripple restarts it from the centre.
 */
package com.lordavia.guitar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A touch area. Each start() draws one ripple from its centre out to the max radius, timed
 * through the interpolator and fading out as it grows.
 */
public class WaveView extends View {
    private static final long DURATION = 600;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private float maxRadius;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * -1 means start() has never been called, and onDraw draws nothing.
     */
    private long startTime = -1;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp stroke in pixels: on a screen with density 2 it is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (startTime < 0 || elapsed >= DURATION) {
            return;
        }
        // With the linear interpolator, 300 ms in gives fraction 0.5: the radius is half of
        // maxRadius and the alpha half of the colour's own, 127 for an opaque colour.
        float fraction = interpolator.getInterpolation(elapsed / (float) DURATION);
        paint.setColor(color);
        paint.setAlpha((int) (Color.alpha(color) * (1 - fraction)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        // Reached only while the ripple runs. The first frame at or past 600 ms returns above and
        // stops the chain of frame requests.
        postInvalidateOnAnimation();
    }
}
