package net.dalmetia.mr2.material.headergraphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Something drawn on a canvas at (x, y) and moved by translationX and translationY, which
 * ObjectAnimators can animate by name. The bitmap is drawn at x + translationX / 2, so a sprite
 * moves half as far sideways as its translation says. Shapes without a bitmap override draw.
 */
public class Renderable {

    public Bitmap bitmap;
    public float x;
    public float y;
    public float translationX;
    public float translationY;

    private RectF stretchedRect = new RectF();

    public Renderable(Bitmap bitmap, float x, float y, float translationX, float translationY) {
        this(x, y, translationX, translationY);
        this.bitmap = bitmap;
    }

    public Renderable(float x, float y, float translationX, float translationY) {
        this.x = x;
        this.y = y;
        this.translationX = translationX;
        this.translationY = translationY;
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, x + translationX / 2, y + translationY, null);
    }

    /**
     * Draws the bitmap stretched sideways to the given width, keeping its own height.
     */
    public void drawStretched(Canvas canvas, int width) {
        stretchedRect.set(x + translationX / 2, y + translationY, x + translationX / 2 + width, y + translationY + bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, stretchedRect, null);
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }
}
