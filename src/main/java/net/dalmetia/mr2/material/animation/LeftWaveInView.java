package net.dalmetia.mr2.material.animation;

import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Lets a view come in from the left: it slides over from a fifth of the screen width to its place
 * while it fades in.
 */
public class LeftWaveInView {

    public static final int DURATION = 700;

    /**
     * @param hideUntilStart when true the view is hidden at once, so it does not show during the
     *                       start delay.
     */
    public static void doWaveInAnimForView(TimeInterpolator interpolator, long startDelay, View view, boolean hideUntilStart) {
        float from = -view.getResources().getDisplayMetrics().widthPixels / 5f;
        if (hideUntilStart) {
            view.setAlpha(0);
            view.setTranslationX(from);
        }
        view.animate()
                .translationX(0)
                .alpha(1)
                .setStartDelay(startDelay)
                .setDuration(DURATION)
                .setInterpolator(interpolator)
                .start();
    }
}
