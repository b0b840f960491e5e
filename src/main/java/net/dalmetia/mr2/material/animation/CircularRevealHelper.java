package net.dalmetia.mr2.material.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import no.velmetia.transition.interpolator.QuintOut;

/**
 * Reveals a new alarm row with a growing circle. The row's container clips its drawing to
 * getClipPath while isRunning; when the circle covers the row, the expanded view (only made
 * invisible so it could be measured) is hidden and the collapsed row stays.
 */
public class CircularRevealHelper {

    public static final int DURATION = 600;
    private final View collapsedView;
    private final View expandedView;
    private final ViewGroup rootContainer;
    private final Path clipPath = new Path();
    private boolean running;

    public CircularRevealHelper(View collapsedView, View expandedView, ViewGroup rootContainer) {
        this.collapsedView = collapsedView;
        this.expandedView = expandedView;
        this.rootContainer = rootContainer;
    }

    /**
     * Grows the circle from (x, y) in the container, starting as large as revealFrom, until it
     * reaches the container's farthest corner.
     */
    public void circularReveal(View revealFrom, final float x, final float y) {
        float startRadius = Math.max(revealFrom.getWidth(), revealFrom.getHeight()) / 2f;
        float endRadius = (float) Math.hypot(Math.max(x, rootContainer.getWidth() - x),
                Math.max(y, rootContainer.getHeight() - y));
        // The container draws (and so clips) only when it is not marked as not drawing.
        rootContainer.setWillNotDraw(false);
        running = true;
        setRadius(x, y, startRadius);

        ValueAnimator anim = ValueAnimator.ofFloat(startRadius, endRadius).setDuration(DURATION);
        anim.setInterpolator(new QuintOut());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRadius(x, y, (Float) animation.getAnimatedValue());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running = false;
                expandedView.setVisibility(View.GONE);
                collapsedView.setVisibility(View.VISIBLE);
                rootContainer.invalidate();
            }
        });
        anim.start();
    }

    private void setRadius(float x, float y, float radius) {
        clipPath.reset();
        clipPath.addCircle(x, y, radius, Path.Direction.CW);
        rootContainer.invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public Path getClipPath() {
        return clipPath;
    }
}
