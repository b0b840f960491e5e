/*
 * Slides the exiting view down by its own height while fading it out quickly, and brings the
 * entering view up from 200 dp below while fading it in after 300 ms. Both views render on
 * hardware layers, which are released and the exiting offset reset when the entering slide ends.
 */
package no.velmetia.transition.unselectedviewsanimators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class SlideOutBottomUVAnimator extends UnselectedViewAnimator {


    /**
     * Starts after 300 ms and decelerates to its resting position over 300 ms; because it ends
     * last, at 600 ms, its listener does the cleanup.
     */
    private void enterTranslateY(float fromY) {
        ObjectAnimator translateYAnim =  ObjectAnimator.ofFloat(enteringView, View.TRANSLATION_Y, fromY, 0).setDuration(300);
        translateYAnim.setStartDelay(300);
        translateYAnim.setInterpolator(new DecelerateInterpolator());
        translateYAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restores the exiting view's position, which the exit slide left one view height
                // down.
                exitingView.setTranslationY(0);
                enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
                exitingView.setLayerType(View.LAYER_TYPE_NONE, null);

            }
        });
        translateYAnim.start();
    }

    /**
     * Travels from 0 to the exiting view's full height over 360 ms, accelerating.
     */
    private void exitTranslateY(float fromY) {
        ObjectAnimator translateYAnim =  ObjectAnimator.ofFloat(exitingView, View.TRANSLATION_Y, 0, exitingView.getHeight()).setDuration(360);
        translateYAnim.setInterpolator(new AccelerateInterpolator(1.9f));
        translateYAnim.start();
    }

    @Override
    public void animate(boolean isReverseAnim) {
        // Converts 200 dp to pixels for the entering view's start offset.
        float density = enteringView.getResources().getDisplayMetrics().density;
        enteringView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        exitingView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        enterTranslateY(200 * density);
        exitTranslateY(200 * density);
        // Hidden before the delayed fade-in so it does not appear during the first 300 ms.
        enteringView.setAlpha(0);
        enteringView.animate().setStartDelay(300).alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
        // The exiting view is transparent after 180 ms, about halfway through its slide.
        exitingView.animate().alpha(0).setInterpolator(new DecelerateInterpolator()).setDuration(180).start();
    }
}
