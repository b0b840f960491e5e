package net.dalmetia.mr2.material.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

/**
 * Lets a view come in from its centre: it grows from half its size while a circle of the given
 * colour spreads out from its middle and fades.
 */
public class CenterWaveInView {

    public static final int DURATION = 600;

    /**
     * @param hideUntilStart when true the view is hidden at once, so it does not show during the
     *                       start delay.
     */
    public static void doWaveInAnimForView(final View view, TimeInterpolator interpolator, long startDelay, int waveColor, boolean hideUntilStart) {
        if (hideUntilStart) {
            view.setScaleX(0.5f);
            view.setScaleY(0.5f);
            view.setAlpha(0);
        }
        view.animate().scaleX(1).scaleY(1).alpha(1)
                .setStartDelay(startDelay)
                .setDuration(DURATION)
                .setInterpolator(interpolator)
                .start();

        final ShapeDrawable wave = new ShapeDrawable(new OvalShape());
        wave.getPaint().setColor(waveColor);
        ValueAnimator waveAnim = ValueAnimator.ofFloat(0, 1).setDuration(DURATION);
        waveAnim.setStartDelay(startDelay);
        waveAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.getOverlay().add(wave);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.getOverlay().remove(wave);
            }
        });
        waveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                int radius = (int) (f * Math.max(view.getWidth(), view.getHeight()) / 2);
                int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
                wave.setBounds(cx - radius, cy - radius, cx + radius, cy + radius);
                wave.setAlpha((int) (255 * (1 - f)));
            }
        });
        waveAnim.start();
    }
}
