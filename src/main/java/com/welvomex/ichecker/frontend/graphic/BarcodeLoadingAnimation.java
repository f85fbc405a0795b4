/*
 * Draws a three-quarter arc that rotates in the middle of the scanning box, as one graphic on a
 * GraphicOverlay. A repeating ValueAnimator sweeps angle from 0 to 360 degrees once a second and
 * asks the overlay to redraw on every frame. draw then paints the arc starting at the current
 * angle. start and stop act only when the animator's running state would change, so calling either
 * twice in a row has no extra effect.
 */
package com.welvomex.ichecker.frontend.graphic;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.welvomex.ichecker.R;

/**
 * Spinning arc in the middle of the scanning box, shown while detected barcodes are stored.
 */
public class BarcodeLoadingAnimation extends GraphicOverlay.Graphic {
    private final Paint arcPaint;
    private final RectF boxWindow;
    private final ValueAnimator rotateAnimator;
    /**
     * Start of the arc in degrees, written by the animator's update listener and read by draw.
     */
    private float angle = 0.0f;

    public void start() {
        if (!rotateAnimator.isRunning()) rotateAnimator.start();
    }

    public void stop() {
        if (rotateAnimator.isRunning()) rotateAnimator.cancel();
    }

    public BarcodeLoadingAnimation(GraphicOverlay graphicOverlay, RectF boxWindow) {
        super(graphicOverlay);
        this.boxWindow = boxWindow;
        arcPaint = new Paint();
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.barcode_reticle_stroke));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(getContext().getResources().getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width));

        rotateAnimator = ValueAnimator.ofFloat(0.0f, 360.0f);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // postInvalidate rather than invalidate, so the redraw request is valid from any thread
        // that runs the listener.
        rotateAnimator.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            graphicOverlay.postInvalidate();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // A circle a quarter of the box's shorter side across, centred in the box.
        float radius = Math.min(boxWindow.width(), boxWindow.height()) / 8.0f;
        RectF circle = new RectF(boxWindow.centerX() - radius, boxWindow.centerY() - radius,
                boxWindow.centerX() + radius, boxWindow.centerY() + radius);
        // A sweep of 270 degrees leaves a quarter gap, which makes the turning visible. For
        // example, at angle 90 the arc runs from 90 to 360 degrees.
        canvas.drawArc(circle, angle, 270.0f, false, arcPaint);
    }
}
