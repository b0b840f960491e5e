/*
 * A pull release or a fling each builds its own ValueAnimator and hands it to start(), which first
 * cancels any run in progress and then makes the new one the current animator. Update and end
 * callbacks act only while their animator is still the current one, so a superseded or cancelled
 * run never moves the view or fires listeners. Every frame goes through apply(), which calls the
 * translator, so setOverscrollTranslator() must be called before any animation starts.
 */
package no.velmetia.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import no.velmetia.overscroll.overscrolltranslator.OverscrollTranslator;

/**
 * Animates the translator of an overscrolling view back to rest, after a pull is released or
 * when a fling hits an edge. Amounts are positive magnitudes; the bottom edge is translated by
 * the negated amount. The pull listeners get the amount on every frame.
 */
public class Bouncer {

    private static final long SNAPBACK_DURATION = 300;
    private static final long BOUNCE_DURATION = 450;

    private OverscrollTranslator overscrollTranslator;
    private Overscrollable.OnTopPullListener onTopPullListener;
    private Overscrollable.OnBottomPullListener onBottomPullListener;
    private OnSnapBackFinishedListener onSnapBackFinishedListener;

    private ValueAnimator animator;

    public interface OnSnapBackFinishedListener {
        void onSnapBackFinished();
    }

    /**
     * Stops a running snap-back or bounce where it is; no end callback runs.
     */
    public void cancelAnim() {
        if (animator != null) {
            // The field is cleared before cancel(), because cancel() fires onAnimationEnd right
            // away, and that callback then finds a different current animator and returns without
            // resetting anything.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    public boolean isBounceInProgess() {
        return animator != null;
    }

    /**
     * Animates from the released amount back to 0.
     */
    public void pullReleaseSnapback(float amount, ViewGroup v, boolean isTop) {
        ValueAnimator snapBack = ValueAnimator.ofFloat(amount, 0);
        snapBack.setDuration(SNAPBACK_DURATION);
        snapBack.setInterpolator(new DecelerateInterpolator());
        start(snapBack, v, isTop, true);
    }

    /**
     * Goes out to the fling amount and back along half a sine wave.
     */
    public void startBouce(final float amount, ViewGroup v, boolean isTop) {
        // A zero or negative fling amount returns at once and leaves any running animation
        // untouched.
        if (amount <= 0) {
            return;
        }
        ValueAnimator bounce = ValueAnimator.ofFloat(0, 1);
        bounce.setDuration(BOUNCE_DURATION);
        bounce.setInterpolator(new LinearInterpolator());
        bounce.setEvaluator(new android.animation.TypeEvaluator<Float>() {
            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue) {
                // Start and end values are ignored. With the linear interpolator the fraction is
                // elapsed time, and the square root makes the peak come early: sin(pi * sqrt(f))
                // reaches the full amount at f = 0.25, about 112 ms into the 450 ms run, and falls
                // back to 0 at f = 1.
                return amount * (float) Math.sin(Math.PI * Math.sqrt(fraction));
            }
        });
        start(bounce, v, isTop, false);
    }

    private void start(final ValueAnimator anim, final ViewGroup v, final boolean isTop, final boolean isSnapBack) {
        cancelAnim();
        animator = anim;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation == animator) {
                    apply((Float) animation.getAnimatedValue(), v, isTop);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != animator) {
                    return;
                }
                // Cleared before the final frame, so isBounceInProgess() is already false while
                // the end listeners run.
                animator = null;
                // The last animated value need not be exactly 0, so the rest position is applied
                // explicitly before the translator is reset.
                apply(0, v, isTop);
                overscrollTranslator.cancel(0, v);
                if (isSnapBack && onSnapBackFinishedListener != null) {
                    onSnapBackFinishedListener.onSnapBackFinished();
                }
            }
        });
        anim.start();
    }

    private void apply(float amount, ViewGroup v, boolean isTop) {
        if (isTop) {
            overscrollTranslator.translatTop(amount, v);
            if (onTopPullListener != null) {
                onTopPullListener.onPull(amount);
            }
        } else {
            // Callers pass positive magnitudes for both edges. For example, a bottom snapback from
            // 84 translates the bottom by -84 and reports -84 to the bottom listener.
            overscrollTranslator.translatBottom(-amount, v);
            if (onBottomPullListener != null) {
                onBottomPullListener.onPull(-amount);
            }
        }
    }

    public void setOnBottomPullListener(Overscrollable.OnBottomPullListener onBottomPullListener) {
        this.onBottomPullListener = onBottomPullListener;
    }

    public void setOnSnapBackFinishedListener(OnSnapBackFinishedListener onSnapBackFinishedListener) {
        this.onSnapBackFinishedListener = onSnapBackFinishedListener;
    }

    public void setOnTopPullListener(Overscrollable.OnTopPullListener onTopPullListener) {
        this.onTopPullListener = onTopPullListener;
    }

    public void setOverscrollTranslator(OverscrollTranslator overscrollTranslator) {
        this.overscrollTranslator = overscrollTranslator;
    }
}
