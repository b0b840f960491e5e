/*
 * Fills the whole view with a repeating 64 by 64 tile of random grey specks, built on the first
 * draw and painted through a repeating bitmap shader. After destroyBitmaps the next onDraw builds
 * a new tile, so the specks come out in a fresh random pattern.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Film-grain overlay of the turn-off screen: a small tile of random grey specks repeated over
 * the whole view. The screen fades it out and calls destroyBitmaps when it goes away.
 */
public class GrainView extends View {

    private static final int TILE_SIZE = 64;

    private Bitmap grainTile;
    private Paint grainPaint = new Paint();

    public GrainView(Context context) {
        super(context);
    }

    public GrainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GrainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void createGrainTile() {
        Random random = new Random();
        // One int per pixel, row by row: 64 * 64 = 4096 entries.
        int[] pixels = new int[TILE_SIZE * TILE_SIZE];
        for (int i = 0; i < pixels.length; i++) {
            int grey = random.nextInt(256);
            // Alpha is 0..39 out of 255, so no speck is more than about 15% opaque. A grey of 200
            // with alpha 30 gives a faint light dot.
            pixels[i] = Color.argb(random.nextInt(40), grey, grey, grey);
        }
        grainTile = Bitmap.createBitmap(pixels, TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        // REPEAT on both axes lets one small tile cover a view of any size, starting from the
        // canvas origin.
        grainPaint.setShader(new BitmapShader(grainTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    public void destroyBitmaps() {
        if (grainTile != null) {
            // The shader is detached before the recycle so the paint holds no recycled bitmap if
            // it is used again.
            grainPaint.setShader(null);
            grainTile.recycle();
            grainTile = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null both before the first draw and after destroyBitmaps, and either case rebuilds the
        // tile here.
        if (grainTile == null) {
            createGrainTile();
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), grainPaint);
    }
}
