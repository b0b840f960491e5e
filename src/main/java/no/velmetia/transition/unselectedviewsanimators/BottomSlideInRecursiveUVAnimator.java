/*
 * Fades the exiting view out and the entering view in, then slides each direct child of a
 * container up from below, one after another. The container is looked up from the root of the
 * first transition's entering view, so the transitions list must not be empty and setViews must
 * run before animate. Children that match any transition's target id or target tag are skipped and
 * left to their own transition.
 */
package no.velmetia.transition.unselectedviewsanimators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import java.util.List;

import no.velmetia.transition.TTransition;
import no.velmetia.transition.TagHelper;
import no.velmetia.transition.interpolator.QuintOut;

public class BottomSlideInRecursiveUVAnimator extends UnselectedViewAnimator {

    /**
     * The transitions whose target views are excluded from the slide; the first one also anchors
     * the container lookup.
     */
    private List<TTransition> targetTransitions;

    int slideInContainerId;

    public BottomSlideInRecursiveUVAnimator(List<TTransition> transitions, int slideInContainerId){
        this.targetTransitions = transitions;
        this.slideInContainerId = slideInContainerId;
    }

    /**
     * Returns true when the child's id equals a transition's target id, or when TagHelper finds
     * that transition's target tag on the child.
     */
    private boolean childIsTransitionTarget(View child) {
        for (TTransition transition: targetTransitions) {
            if (transition.getTargetViewId() == child.getId() || TagHelper.doesViewHaveTag(child, transition.getTargetViewTag())){
                return true;
            }
        }
        return false;
    }

    /**
     * Each non-target child starts one container height below its place and returns to 0 over 1300
     * ms with QuintOut. The delay grows by 80 ms only for animated children, so the third animated
     * child starts at 160 ms however many targets were skipped. Only direct children are animated,
     * not nested ones.
     */
    private void doRecuriveEnterAnim(ViewGroup container) {
        long startDelay = 0;
        for (int i = 0; i < container.getChildCount(); i++){
            View child = container.getChildAt(i);
            if (childIsTransitionTarget(child)){
                continue;
            }
            child.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The offset is applied before the delayed animation starts so the child is not seen
            // in place while waiting.
            child.setTranslationY(container.getHeight());
            ObjectAnimator translateYAnim =  ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, container.getHeight(), 0).setDuration(1300);
            translateYAnim.setStartDelay(startDelay);
            translateYAnim.setInterpolator(new QuintOut());
            translateYAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    child.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            translateYAnim.start();
            startDelay += 80;
        }

    }


    @Override
    public void animate(boolean isReverseAnim) {
        enteringView.setAlpha(0);
        exitingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The fade-out takes 100 ms for a reverse animation and 300 ms otherwise.
        long fadeOutDuration = getFadeOutDuration(isReverseAnim);
        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(exitingView, View.ALPHA, 1, 0).setDuration(fadeOutDuration);

        fadeOutAnim.setInterpolator(new AccelerateInterpolator());
        fadeOutAnim.start();

        ObjectAnimator fadeInAnim =ObjectAnimator.ofFloat(enteringView, View.ALPHA, 0, 1).setDuration(240);
        // At 360 ms the fade-in starts after either fade-out length has finished, and it ends at
        // 600 ms.
        fadeInAnim.setStartDelay(360);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        fadeInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only the exiting view was put on a hardware layer, so only that layer is
                // released here.
                exitingView.setLayerType(View.LAYER_TYPE_NONE, null);

            }
        });
        fadeInAnim.start();

        // Searching from the root view lets the container sit anywhere in the window; if it is not
        // found, only the fades run.
        ViewGroup container = (ViewGroup) targetTransitions.get(0).getEnteringView().getRootView().findViewById(slideInContainerId);
        if (container != null) {
            doRecuriveEnterAnim(container);
        }
    }

    long getFadeOutDuration(boolean isReverseAnim) {
        return isReverseAnim ? 100 : 300;
    }

}
