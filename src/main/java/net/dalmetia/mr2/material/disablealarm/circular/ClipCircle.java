/*
 * Paints a solid colour over everything outside a circle around a fixed centre, whose radius an
 * ObjectAnimator can move over time.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import net.dalmetia.mr2.material.headergraphics.Renderable;

class ClipCircle extends Renderable {

    /**
     * Reused for every frame and reset before the circle is added again, so no new Path is created
     * per draw.
     */
    private Path circlePath = new Path();
    private float radius;
    private int color;


    public ClipCircle(float x, float y, float radius, int color) {
        super(x, y, 0, 0);
        this.radius = radius;
        this.color = color;
    }

    private void createPath() {
        circlePath.reset();
        circlePath.addCircle(x, y, radius, Path.Direction.CCW);
    }

    /**
     * Animates from the current radius to the given one; for example, a radius of 0 animated to
     * 500 shrinks the filled area until the whole canvas area is uncovered.
     */
    public ClipCircle animateIn(long duration, long startDelay, float radius, TimeInterpolator interpolator) {
        // The animator finds setRadius by the property name "radius", so renaming that setter
        // stops the animation without any compile error.
        ObjectAnimator radiusAnim = ObjectAnimator.ofFloat(this, "radius", this.radius, radius).setDuration(duration);
        radiusAnim.setInterpolator(interpolator);
        radiusAnim.setStartDelay(startDelay);
        radiusAnim.start();

        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring around the clip keeps it from affecting the shapes drawn after this
        // one on the same canvas.
        canvas.save();
        // The path is rebuilt on each draw because the animator changes radius between frames.
        createPath();
        // Fill everything outside the circle
        canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
        canvas.drawColor(color);
        canvas.restore();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
