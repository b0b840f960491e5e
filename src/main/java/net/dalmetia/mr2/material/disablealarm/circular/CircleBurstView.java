/*
 * Draws a timed burst of layered shapes that are centred in the view and expand and sweep out
 * around its centre, then swaps them for a single circle that opens out from the centre. The
 * shapes are built on the first layout, when the view's size is known, and each one starts its own
 * animators that change its fields over time. onDraw paints the list in order each frame and then
 * asks for another frame, so the animated values show without any other code invalidating the
 * view.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.headergraphics.Renderable;

import no.velmetia.transition.interpolator.QuintInOut;

public class CircleBurstView extends View {

    /**
     * Drawn in insertion order, so shapes added later paint on top of earlier ones.
     */
    List<Renderable> renderables = new ArrayList<Renderable>();
    /**
     * Added to every start delay in init, so changing it shifts the whole sequence in time, except
     * the final closing circle.
     */
    long DEFAULT_START_DELAY = 0;

    public CircleBurstView(Context context) {
        super(context);
    }

    public CircleBurstView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBurstView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    /**
     * Every position and radius comes from getWidth() and getHeight(), so this must run after
     * layout; with a 400px-high view, for example, the line burst reaches a radius of 100.
     */
    private void init() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the burst bitmap at its pixel size instead of scaling it to screen density; burst2
        // is decoded without these options, so it is scaled.
        options.inScaled = false;
        Bitmap burst = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.burst, options);

        // Starts with a radius equal to the view height and shrinks to 0 over 1000ms after 200ms;
        // ClipCircle fills outside the circle, so the dark green closes in on the centre.
        Renderable color = new ClipCircle(getWidth() / 2, getHeight() / 2, getHeight(), getResources().getColor(R.color.dark_green))
                .animateIn(1000, 200 + DEFAULT_START_DELAY, 0, new LinearInterpolator());
        renderables.add(color);

        // Both rings grow from radius 0 to about 30% of the height, the second 60ms later and
        // slightly larger (0.305 against 0.300).
        RegCircle upperGreenMassDelimiter = new RegCircle(getWidth() / 2, getHeight() / 2, 0, getResources().getColor(R.color.magneta_dark))
                .animateIn(900, 1200 + DEFAULT_START_DELAY, new QuintInOut(),getHeight() * 0.300f);
        renderables.add(upperGreenMassDelimiter);

        RegCircle magnetaMassDelimiter = new RegCircle(getWidth() / 2, getHeight() / 2, 0, getResources().getColor(R.color.dark_green))
                .animateIn(900, 1260 + DEFAULT_START_DELAY, new QuintInOut(), getHeight() * 0.305f );
        renderables.add(magnetaMassDelimiter);


        PunchSweep magnetaSweep = new PunchSweep(getWidth()/ 2, getHeight() / 2, getHeight() * 1.1f, getResources().getColor(R.color.magneta_dark), getHeight() * 1.2f, 20);
        renderables.add(magnetaSweep.animateIn(1200, 200 + DEFAULT_START_DELAY, 600));

        PunchSweep whiteSweep = new PunchSweep(getWidth() / 2, getHeight() / 2, getHeight() * 1.1f, Color.WHITE, getHeight() * 1.1f, 20);
        renderables.add(whiteSweep.animateIn(900, 200 + DEFAULT_START_DELAY, 720));


        RegCircle uterSweeper = new RegCircle(getWidth() / 2, getHeight() / 2, 0, getResources().getColor(R.color.dark_green))
                .animateIn(300, 1600 + DEFAULT_START_DELAY, new AccelerateInterpolator(), getHeight() * 0.05f);
        renderables.add(uterSweeper);

        renderables.add(new WindSweep2(burst, getWidth() / 2, getHeight() / 2, 0, 2.1f)
                .animateIn(1400, 720, -1, (int) (200 + DEFAULT_START_DELAY)));


        Bitmap burst2 = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.burst2);
        WindSweep2 ws2 = new WindSweep2(burst2, getWidth() / 2, getHeight() / 2, 108, 2.4f);
        renderables.add(ws2.animateIn(1400, 720, -0.5f, (int) (200 + DEFAULT_START_DELAY)));

        WindSweep2 wsLeft = new WindSweep2(burst, getWidth() / 2, getHeight() / 2, 230, 2.9f);
        renderables.add(wsLeft.animateIn(1400, 720, 0, (int) (200 + DEFAULT_START_DELAY)));

        LineBurst lineburst = new LineBurst(getWidth() / 2, getHeight() / 2, Color.WHITE, 4 * getResources().getDisplayMetrics().density).animateIn(600, 1260 + DEFAULT_START_DELAY , new QuintInOut(), getHeight() / 4);
        renderables.add(lineburst);


        // Replace the burst with a closing circle once it has played
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the list leaves only the closing circle, and because the list is then
                // never empty again, a later layout does not rebuild the burst.
                renderables.clear();
                // Its radius grows from 0 to 1.1 times the height over 700ms, so the green area
                // outside it shrinks and uncovers the view from the centre out.
                Renderable color = new ClipCircle(getWidth() / 2, getHeight() / 2, 0, getResources().getColor(R.color.dark_green))
                        .animateIn(700, 0, getHeight() * 1.1f, new AccelerateInterpolator(2.3f));
                renderables.add(color);
            }
        }, 2100);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Renderable r : renderables) {
            r.draw(canvas);
        }

        // Asks for a new frame after every draw, so the view keeps redrawing for as long as it is
        // shown.
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Builds the burst only when the list is empty, which is on the first layout; after that
        // the list keeps at least one shape, so it is not built again.
        if (renderables.size() == 0) {
            init();
        }
    }
}
