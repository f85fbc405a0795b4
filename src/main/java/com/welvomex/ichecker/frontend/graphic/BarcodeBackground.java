/*
 * Draws a dimmed backdrop over the camera preview with a clear rounded window in the middle,
 * outlined as the barcode reticle. The window rectangle is fixed once in the constructor from the
 * overlay's size. getBarcodeScanningBox exposes it so other code can use the same area for
 * scanning and animation.
 */
package com.welvomex.ichecker.frontend.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welvomex.ichecker.R;

public class BarcodeBackground extends GraphicOverlay.Graphic {


    private final Paint boxPaint;
    private final Paint eraserPaint;

    RectF boxRect;

    public BarcodeBackground(GraphicOverlay overlay) {
        super(overlay);
        boxPaint = new Paint();

        boxPaint.setColor(ContextCompat.getColor(getContext(), R.color.barcode_reticle_stroke));
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(getContext().getResources().getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width));

        eraserPaint = new Paint();
        eraserPaint.setStrokeWidth(boxPaint.getStrokeWidth());
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int width = overlay.getWidth();
        int height = overlay.getHeight();

        // The window is 70% of the width and 40% of the height, centered. For example, a 1000x2000
        // overlay gives boxWidth 700 and boxHeight 800, and a rect from (150, 600) to (850, 1400).
        // The size is read only here, so an overlay that has not been laid out yet gives a
        // zero-size box at (0, 0).
        int boxWidth = (width  * 70) / 100;
        int boxHeight = (height * 40) / 100;
        int cx = width / 2;
        int cy = height / 2;
        this.boxRect = new RectF(cx - boxWidth / 2, cy - boxHeight / 2, cx + boxWidth / 2, cy + boxHeight / 2);
        // software layer so the CLEAR eraser punches through the background
        overlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public RectF getBarcodeScanningBox() {
        return boxRect;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.barcode_reticle_background));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        // The eraser first fills and then strokes the box, so the cleared hole also covers the
        // outer half of the outline width. The reticle stroke is then drawn over the hole.
        if (this.boxRect != null) {
            eraserPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(boxRect, 4, 4, eraserPaint);
            eraserPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(boxRect, 4, 4, eraserPaint);
            canvas.drawRoundRect(boxRect, 4, 4, boxPaint);
        }
    }
}
