/*
 * Draws a stroked rectangle around one detected barcode, using the marker colour given by the
 * caller. The barcode's bounding box is converted from image coordinates to overlay coordinates
 * with the overlay's translateX and translateY.
 */
package com.welvomex.ichecker.frontend.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.Barcode;

public class BarcodeBox extends GraphicOverlay.Graphic {
    private static final float STROKE_WIDTH = 4.0f;
    private static final int MARKER_COLOR = Color.WHITE;

    private Barcode barcode;
    private final Paint rectPaint;

    /**
     * Copies the bounding box, so the rect the barcode returns is not changed. The min/max calls
     * restore left <= right when translateX reverses the horizontal order. Top and bottom are
     * translated without reordering.
     */
    public RectF translateBoundingBox() {
        RectF rv = new RectF(barcode.getBoundingBox()) ;
        float left = this.translateX(rv.left);
        float right = this.translateX(rv.right);
        rv.left = Math.min(left, right);
        rv.right = Math.max(left, right);
        rv.top = this.translateY(rv.top);
        rv.bottom = this.translateY(rv.bottom);
        return rv;
    }

    public BarcodeBox(GraphicOverlay overlay, Barcode barcode, int markerColor) {
        super(overlay);

        this.barcode = barcode;
        this.rectPaint = new Paint();
        this.rectPaint.setColor(markerColor);
        this.rectPaint.setStyle(Paint.Style.STROKE);
        this.rectPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    public void draw(Canvas canvas) {

        RectF rect = translateBoundingBox();
        // Draws the bounding box around the barcode.
        canvas.drawRect(rect, this.rectPaint);
    }
}
