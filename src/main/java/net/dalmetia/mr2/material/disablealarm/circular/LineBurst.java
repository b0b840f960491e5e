/*
 * Draws ten short bars around a centre point, like spokes, whose outer ends move outward while
 * they get thinner, all driven by two ObjectAnimators started in animateIn. The animators set
 * radius and thickness through their setters, and draw reads both fields each frame.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import net.dalmetia.mr2.material.headergraphics.Renderable;

class LineBurst extends Renderable {

    /**
     * 360 / NUM_LINES is integer division, so the spacing stays exact only while the count divides
     * 360; 10 gives 36 degrees.
     */
    private static final int NUM_LINES = 10;

    float thickness;
    private float radius;
    Paint paint = new Paint();
    ObjectAnimator thicknessAnimator;

    public LineBurst(float x, float y, int color, float thickness) {
        super(x, y, 0, 0);

        this.thickness = thickness;
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStrokeWidth(thickness);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * thicknessAnimator is only assigned in animateIn, so that must be called before this.
     */
    public void addFinishedListener(AnimatorListenerAdapter onfinished) {
        this.thicknessAnimator.addListener(onfinished);
    }
    /**
     * The radius grows from its current value to maxRadius, while the thickness shrinks from its
     * current value to 0 over the same time, on an accelerating curve.
     */
    public LineBurst animateIn(long duration, long startDelay, TimeInterpolator interpolator, float maxRadius) {
        ObjectAnimator radiusAnimator = ObjectAnimator.ofFloat(this, "radius", radius, maxRadius)
                .setDuration(duration);
        radiusAnimator.setStartDelay(startDelay);
        radiusAnimator.setInterpolator(interpolator);
        radiusAnimator.start();

        // Starting the same delay and duration as the radius animator means the bars vanish just
        // as they reach full length, and a listener added through addFinishedListener fires at
        // that point.
        thicknessAnimator = ObjectAnimator.ofFloat(this, "thickness", thickness, 0).setDuration(duration);
        thicknessAnimator.setStartDelay(startDelay);
        thicknessAnimator.setInterpolator(new AccelerateInterpolator(1));
        thicknessAnimator.start();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        for( int i = 0; i < NUM_LINES; i++) {
            // The rotations add up across the loop, so bar i ends up turned by (i + 1) × 36
            // degrees, and after ten turns the canvas is back at 360 degrees before restore.
            canvas.rotate(360 / NUM_LINES, x, y);
            // Each bar covers the outer half of the radius; with radius 100 it reaches from 50 to
            // 100 pixels right of the centre, and it is centred on y with the current thickness.
            canvas.drawRect(x + radius / 2, y - thickness / 2, x + radius, y + thickness / 2, paint);
        }

        canvas.restore();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Also updates the paint's stroke width, because the paint is filled and stroked and the
     * stroke adds to the bar's height.
     */
    public void setThickness(float thickness) {
        this.thickness = thickness;
        paint.setStrokeWidth(thickness);
    }


}
