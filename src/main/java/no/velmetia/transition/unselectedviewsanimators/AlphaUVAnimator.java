/*
 * Fades the exiting view out over 300 ms, then fades the entering view in over the next 300 ms, so
 * the two fades never overlap. Both views render on hardware layers for the duration.
 */
package no.velmetia.transition.unselectedviewsanimators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class AlphaUVAnimator extends UnselectedViewAnimator {


    @Override
    public void animate(boolean isReverseAnim) {
        // The entering view is hidden first so it does not show at full opacity during the 300 ms
        // wait before its fade-in.
        enteringView.setAlpha(0);
        enteringView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        exitingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(exitingView, View.ALPHA, 1, 0).setDuration(300);
        fadeOutAnim.setInterpolator(new AccelerateInterpolator());
        fadeOutAnim.start();

        ObjectAnimator fadeInAnim =ObjectAnimator.ofFloat(enteringView, View.ALPHA, 0, 1).setDuration(300);
        // The delay equals the fade-out duration, so the fade-in begins exactly when the exiting
        // view reaches zero alpha.
        fadeInAnim.setStartDelay(300);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        fadeInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Layers are released here because the fade-in ends last, at 600 ms.
                enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
                exitingView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        fadeInAnim.start();
    }
}
