/*
 * Draws the tree with the canvas moved to its foot, the bottom centre of the bitmap, using the
 * same half-speed sideways translation as the base class. Leaning and scaling both pivot at that
 * foot. bounceBack animates offsetPercent from its current value to 0 through a damped cosine
 * curve.
 */
package net.dalmetia.mr2.material.headergraphics;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A tree of the header. It is scaled around its foot (a negative x scale mirrors it), leans with
 * the header's pull offset, and wiggles back upright when bounced back.
 */
public class RenderableThree extends Renderable {

    private static final float LEAN_PER_OFFSET = 0.6f;
    private static final long BOUNCE_DURATION = 900;

    private float scaleX = 1f;
    private float scaleY = 1f;
    private float offsetPercent;
    private ValueAnimator bounceAnimator;

    public RenderableThree(Bitmap bitmap, float x, float y, float translationX, float translationY) {
        super(bitmap, x, y, translationX, translationY);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setOffsetPercent(float offsetPercent) {
        this.offsetPercent = offsetPercent;
    }

    /**
     * Springs the lean from its current value back to upright, swinging past it a few times.
     */
    public void bounceBack() {
        // Stops a running bounce so that two animators never write offsetPercent at once.
        cancelBounce();
        bounceAnimator = ValueAnimator.ofFloat(offsetPercent, 0f).setDuration(BOUNCE_DURATION);
        bounceAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float t) {
                // f(t) = 1 - cos(3πt)·e^(-5t) starts at 0. At t = 1/3 it is about 1.19, swinging
                // about 19% of the start lean past upright. At t = 2/3 it is about 0.96, falling
                // back just short of upright.
                return (float) (1 - Math.cos(t * 3 * Math.PI) * Math.exp(-5 * t));
            }
        });
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only stores the value, so the lean shows the next time draw is called.
                offsetPercent = (Float) animation.getAnimatedValue();
            }
        });
        bounceAnimator.start();
    }

    public void cancelBounce() {
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
    }

    public boolean isBounceAnimatin() {
        // False before the first bounce and after one ends or is cancelled.
        return bounceAnimator != null && bounceAnimator.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        float footX = x + translationX / 2 + bitmap.getWidth() / 2f;
        float footY = y + translationY + bitmap.getHeight();
        canvas.save();
        canvas.translate(footX, footY);
        // The skew moves x by sx times y. The bitmap's top sits at y = -height·scaleY, so the top
        // shifts 0.6·offsetPercent·height·scaleY to the right while the foot at y = 0 stays put.
        // For example, offset 0.5 with height 100 shifts the top by 30 px.
        canvas.skew(-offsetPercent * LEAN_PER_OFFSET, 0);
        canvas.scale(scaleX, scaleY);
        // Placed so that the bitmap's bottom centre lands on the translated origin.
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight(), null);
        canvas.restore();
    }
}
