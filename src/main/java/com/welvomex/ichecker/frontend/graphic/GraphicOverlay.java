/*
 * Custom view that paints one background graphic and then a list of graphics, and converts image
 * coordinates to view coordinates for them. setImageSourceInfo stores the source size and flip
 * flag. Each Graphic's translateX and translateY read that state through its overlay: they scale
 * the image so it covers the view, centre it, and mirror x when flipped. Every change posts a
 * redraw, and onDraw paints the background before the list so the other graphics appear on top of
 * it.
 */
package com.welvomex.ichecker.frontend.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview: first the background, then the other graphics. Image
 * coordinates are mapped to view coordinates the way the preview fills the view (scaled to cover
 * it, centred), mirrored when the source is flipped.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    /**
     * At most one background exists: addBackground replaces it, and clear leaves it in place.
     */
    private Graphic background = null;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private boolean isImageFlipped = false;

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public Context getContext() {
            return overlay.getContext();
        }

        public float translateX(float x) {
            float viewX = x * overlay.getScale() - overlay.getOffsetX();
            // The flip is applied after scaling and offset and mirrors about the view's width. In
            // a 1000-wide view, view x 200 becomes 800.
            return overlay.isImageFlipped ? overlay.getWidth() - viewX : viewX;
        }

        public float translateY(float y) {
            return y * overlay.getScale() - overlay.getOffsetY();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addBackground(Graphic graphic) {
        background = graphic;
        postInvalidate();
    }

    public void add(Graphic graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    /**
     * Drops the graphics but keeps the background.
     */
    public void clear() {
        graphics.clear();
        postInvalidate();
    }

    public void setImageSourceInfo(int width, int height, boolean flipped) {
        imageWidth = width;
        imageHeight = height;
        isImageFlipped = flipped;
        postInvalidate();
    }

    private float getScale() {
        // Until setImageSourceInfo gives a positive size, the scale falls back to 1, which also
        // avoids dividing by zero.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return 1.0f;
        }
        // The larger of the two ratios is taken so the image covers the view on both axes. A
        // 480x640 image in a 1080x1920 view gives max(2.25, 3.0) = 3.0, so the image is 1440 wide
        // and overflows the view's width.
        return Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    private float getOffsetX() {
        // Half of the overflow is cut from each side. Continuing the example, (1440 - 1080) / 2 =
        // 180, so image x 100 maps to 300 - 180 = 120.
        return (imageWidth * getScale() - getWidth()) / 2.0f;
    }

    private float getOffsetY() {
        return (imageHeight * getScale() - getHeight()) / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            background.draw(canvas);
        }
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
