/*
 * Draws a pulse that grows out of the scanning box and fades away. Each start plays one run of an
 * AnimatorSet. Its scale and alpha animators change fields that draw reads, so each frame redraws
 * the box enlarged around its center at the current transparency.
 */
package com.welvomex.ichecker.frontend.graphic;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.welvomex.ichecker.R;

public class BarcodeScanAnimation extends GraphicOverlay.Graphic {
    private final Paint boxPaint;
    private GraphicOverlay graphicOverlay;
    private RectF boxWindow;
    private float scaleWindow = 1.0f;
    /**
     * Alpha used before the first run. The alpha animator then sets it from 200 down to 0.
     */
    private int alpha = 100;
    private ValueAnimator scaleAnimator;

    AnimatorSet animatorSet;

    /**
     * A set that is already running would restart if started again, so a call during a pulse is
     * ignored.
     */
    public void start() {
        if(!animatorSet.isRunning()) animatorSet.start();
    }

    public void stop() {
        if (animatorSet.isRunning()) animatorSet.cancel();
    }

    public BarcodeScanAnimation(GraphicOverlay graphicOverlay, RectF boxWindow) {
        super(graphicOverlay);
        this.graphicOverlay = graphicOverlay;
        this.boxWindow = boxWindow;
         boxPaint = new Paint();
        boxPaint.setColor(ContextCompat.getColor(getContext(), R.color.barcode_reticle_ripple));

        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(getContext().getResources().getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width));
        scaleAnimator = ValueAnimator.ofFloat(1.0f, 1.5f);
        scaleAnimator.setDuration(400);
        scaleAnimator.setInterpolator(new FastOutLinearInInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scaleWindow = (float) animation.getAnimatedValue();
                // Only the scale animator asks for redraws. The alpha animator runs in step with
                // it, and those same frames pick up its changes.
                graphicOverlay.postInvalidate();
            }
        });

        ValueAnimator alphaAnimator = ValueAnimator.ofInt(200, 0);
        alphaAnimator.setDuration(400);
        alphaAnimator.setInterpolator(new FastOutLinearInInterpolator());
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (int) animation.getAnimatedValue();
            }
        });
        // The do-nothing pause stretches the set to 2000 ms. The 400 ms pulse is therefore
        // followed by about 1.6 s of rest before the set ends and isRunning turns false.
        ValueAnimator pause = ValueAnimator.ofInt(0, 0).setDuration(2000);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleAnimator, alphaAnimator, pause);
    }


    @Override
    public void draw(Canvas canvas) {
        // Draw works on copies, so the animation never changes the passed-in window or the base
        // paint.
        RectF box = new RectF(boxWindow);
        Paint paint = new Paint(boxPaint);
        paint.setAlpha(alpha);

        // Calculate the scale for the reticle size. Scale symmetrically from the center.
        float widthPadding = (boxWindow.right - boxWindow.left) * (scaleWindow - 1.0f);
        // Example: a 700 px wide box at scale 1.5 gets a widthPadding of 350. Each side moves out
        // 175 px, so the drawn box is 1050 px wide.
        float heightPadding = (boxWindow.bottom - boxWindow.top) * (scaleWindow - 1.0f);
        box.top -= heightPadding / 2.0f;
        box.bottom += heightPadding / 2.0f;
        box.left -= widthPadding / 2.0f;
        box.right += widthPadding / 2.0f;

        canvas.drawRoundRect(box, 24, 24, paint);
    }
}
