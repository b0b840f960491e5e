/*
 * Draws a layered landscape header (three mountains, a sun and four copies of one "three" bitmap)
 * whose layers shift vertically as the view moves in its window. init decodes the bitmaps once the
 * view has a measured size, either at first layout or on re-attach. update reads the current
 * window position, turns it into a fraction of the view height relative to zeroPoint, shifts the
 * layers and requests a redraw. onDraw paints the layers back to front and keeps calling update
 * while three1 is bouncing. Detaching recycles the bitmaps and nulls mountain1, which onDraw,
 * onLayout and onAttachedToWindow all treat as the "not initialised" flag.
 */
package net.dalmetia.mr2.material.headergraphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.R;

public class HeaderGraphicsView extends View {

    /**
     * Holds each decoded bitmap once, so destroyResources can recycle all of them; the "three"
     * bitmap is shared by four renderables but is added only once.
     */
    List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Distance moved from zeroPoint as a fraction of view height, e.g. height 400, zeroPoint 100
     * and current y 20 gives (20.001 - 100) / 400 ≈ -0.2.
     */
    private float offsetInPercent;
    private Renderable mountain1;
    private Renderable mountain2;
    private Renderable mountain3;
    private Renderable sun;
    private RenderableThree three1;
    private RenderableThree three2;
    private RenderableThree three3;
    private RenderableThree three4;

    /**
     * Window y of the view at its first layout, used as the baseline for offsetInPercent.
     */
    private float zeroPoint;

    public HeaderGraphicsView(Context context) {
        super(context);
    }

    public HeaderGraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGraphicsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Layers move in proportion to the offset by different amounts, while mountain1 stays fixed;
     * getHeight() / n is integer division, so height 400 and offset -0.2 give mountain2 50*0.2 =
     * 10, mountain3 100*0.2 = 20 and sun 133*0.2 = 26.6 pixels.
     */
    private void applyParallax() {
        mountain2.setTranslationY(getHeight() / 8 * -offsetInPercent);
        mountain3.setTranslationY(getHeight() / 4 * -offsetInPercent);
        sun.setTranslationY(getHeight() / 3 * -offsetInPercent);
    }


    /**
     * Nulling mountain1 makes onDraw skip drawing and lets a later layout or attach run init
     * again, so the other renderables, which still point at recycled bitmaps, are never drawn.
     */
    private void destroyResources() {
        // BITMAPS
        mountain1 = null;
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        // Clearing after recycling stops a second destroy from recycling the same bitmaps again.
        bitmaps.clear();
    }

    /**
     * Positions come from the measured size, so this must run after measurement; mountains are
     * anchored to the bottom edge (y = measured height minus bitmap height), and a negative x
     * scale mirrors a "three" horizontally.
     */
    private void init() {
        final Bitmap mountain1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.header_mountain1);
        mountain1 = new Renderable(mountain1Bitmap, 0, getMeasuredHeight() - mountain1Bitmap.getHeight(), 0, 0);

        final Bitmap mountain2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.header_mountain2);
        mountain2 = new Renderable(mountain2Bitmap, 0, getMeasuredHeight() - mountain2Bitmap.getHeight(), 0, 0);

        final Bitmap mountain3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.header_mountain3);
        mountain3 = new Renderable(mountain3Bitmap, 0, getMeasuredHeight() - mountain3Bitmap.getHeight(), 0, 0);

        final Bitmap sunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.header_sun);
        sun = new Renderable(sunBitmap, getMeasuredWidth() * 0.65f, getMeasuredHeight() * 0.125f, 0, 0);


        final Bitmap three = BitmapFactory.decodeResource(getResources(), R.drawable.header_three);
        three1 = new RenderableThree(three, getMeasuredWidth() * 0.29f, getMeasuredHeight() * 0.4f, 0, 0);
        three1.setScale(-1.25f, 1.25f);
        three2 = new RenderableThree(three, getMeasuredWidth() * 0.05f, getMeasuredHeight() * 0.5f, 0, 0);
        three2.setScale(0.8f, 0.8f);
        three3 = new RenderableThree(three, getMeasuredWidth() * 0.45f, getMeasuredHeight() * 0.33f, 0, 0);
        three4 = new RenderableThree(three, getMeasuredWidth() * 0.77f, getMeasuredHeight() * 0.5f, 0, 0);
        three4.setScale(-1.1f, 1.1f);

        // make sure we render at backbuffer
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // Registered for recycling only after all renderables are built.
        bitmaps.add(mountain1Bitmap);
        bitmaps.add(mountain2Bitmap);
        bitmaps.add(mountain3Bitmap);
        bitmaps.add(sunBitmap);
        bitmaps.add(three);
    }

    public void cancelBounceThrees() {
        three1.cancelBounce();
        three2.cancelBounce();
        three3.cancelBounce();
        three4.cancelBounce();
    }

    /**
     * Returns the current y in window coordinates; onLayout calls it once to fix the baseline.
     */
    public float getZeroPoint() {
        int[] xy = {0,0};
        getLocationInWindow(xy);
        return xy[1];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On re-attach after a detach, init runs here only if the view already has a width;
        // otherwise the next onLayout does it.
        if(mountain1 == null && getWidth() != 0) {
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroyResources();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An offset beyond ±1 means the view has moved more than its own height, so nothing is
        // drawn.
        if(Math.abs(offsetInPercent) > 1) {
            // no need to render out-of-bounds stuff
            return;
        }

        if(mountain1 == null) {
            // view not fully inited
            return;
        }

        // Back-to-front order: sun, far mountains, the four threes, then mountain1 drawn over
        // them.
        sun.draw(canvas);
        mountain3.drawStretched(canvas, getWidth());
        mountain2.drawStretched(canvas, getWidth());
        three1.draw(canvas);
        three2.draw(canvas);
        three3.draw(canvas);
        three4.draw(canvas);
        // update invalidates, which schedules another onDraw, so this loops every frame until
        // three1 stops bouncing; only three1 is polled.
        if(three1.isBounceAnimatin()) {
            update();
        }
        mountain1.drawStretched(canvas, getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The first layout both builds the scene and records the baseline.
        if(mountain1 == null) {
            init();
            zeroPoint = getZeroPoint();
        }
    }

    public void update() {
        int[] xy = {0,0};
        getLocationInWindow(xy);

        // The 0.001 keeps the result above zero when y equals zeroPoint, so at rest the offset is
        // 0.001 / height and the threes still receive it.
        offsetInPercent = ((xy[1]+0.001f) - zeroPoint) / getHeight();
        applyParallax();
        invalidate();

        // Only downward movement from the baseline is forwarded to the threes.
        if (offsetInPercent > 0) {
            three1.setOffsetPercent(offsetInPercent);
            three2.setOffsetPercent(offsetInPercent);
            three3.setOffsetPercent(offsetInPercent);
            three4.setOffsetPercent(offsetInPercent);
        }
    }

    /**
     * Starts a bounce on all four threes; onDraw then keeps updating while it runs.
     */
    public void wiggleThrees() {
        three1.bounceBack();
        three2.bounceBack();
        three3.bounceBack();
        three4.bounceBack();
    }
}
