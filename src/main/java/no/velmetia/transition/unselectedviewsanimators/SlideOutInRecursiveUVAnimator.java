/*
 * Cross-fades the entering and exiting views while sliding the non-target children of one
 * container out downward and those of another in from below, each in a staggered sequence. Both
 * containers are found by walking up the ancestors of the first transition's entering and exiting
 * views. Children whose id matches any transition's target or exit view id are skipped. setViews
 * must run before animate.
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
import no.velmetia.transition.interpolator.QuintOut;

public class SlideOutInRecursiveUVAnimator extends UnselectedViewAnimator {

    /**
     * Their target and exit view ids decide which children stay still, and the first one anchors
     * both container lookups.
     */
    private List<TTransition> targetTransitions;

    int slideInContainerId;
    int slideOutContainerId;

    public SlideOutInRecursiveUVAnimator(List<TTransition> transitions, int slideInContainerId, int slideOutContainerId){
        this.targetTransitions = transitions;
        this.slideInContainerId = slideInContainerId;
        this.slideOutContainerId = slideOutContainerId;
    }

    /**
     * Matches by id only; a child with no id matches only when a transition's id is the same
     * value.
     */
    private boolean childIsTransitionTarget(View child) {
        for (TTransition transition: targetTransitions) {
            if (transition.getTargetViewId() == child.getId() || transition.getExitViewId() == child.getId()){
                return true;
            }
        }
        return false;
    }

    /**
     * The slide-in starts at 100 ms, adds 30 ms per animated child and lasts 700 ms with QuintOut.
     * For example, the fourth animated child starts at 190 ms and ends at 890 ms.
     */
    private void doRecuriveEnterAnim(ViewGroup container) {
        long startDelay = 100;
        for (int i = 0; i < container.getChildCount(); i++){
            View child = container.getChildAt(i);
            if (childIsTransitionTarget(child)){
                continue;
            }
            child.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The child is placed below before its delay begins so it does not show in place.
            child.setTranslationY(container.getHeight());
            ObjectAnimator translateYAnim =  ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, container.getHeight(), 0).setDuration(700);
            translateYAnim.setStartDelay(startDelay);
            translateYAnim.setInterpolator(new QuintOut());
            translateYAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    child.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            translateYAnim.start();
            startDelay += 30;
        }

    }

    /**
     * Walks the children from last to first, so the bottom-most child leaves first. Each slide
     * lasts 300 ms and the delay steps by 20 ms; with three animated children, the first child
     * starts at 40 ms.
     */
    private void doRecuriveOutAnim(ViewGroup container) {
        long startDelay = 0;
        for (int i = container.getChildCount() - 1; i >= 0 ; i--){
            View child = container.getChildAt(i);
            if (childIsTransitionTarget(child)){
                continue;
            }
            child.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ObjectAnimator translateYAnim =  ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, 0, container.getHeight()).setDuration(300);
            translateYAnim.setStartDelay(startDelay);
            translateYAnim.setInterpolator(new AccelerateInterpolator(0.8f));
            translateYAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    child.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            translateYAnim.start();
            startDelay += 20;
        }

    }

    /**
     * Climbs the ancestors of startView, and at each level searches that ancestor's subtree, so
     * the nearest enclosing match wins. The walk stops when the parent is null or is not a View,
     * and returns null if nothing matches.
     */
    private ViewGroup getContainer(View startView, int containerId) {
        View parent = startView;
        while (parent.getParent() != null && parent.getParent() instanceof View){
            parent = (View) parent.getParent();
            if (parent.findViewById(containerId) != null ){
               return (ViewGroup) parent.findViewById(containerId);
            }
        }
        return null;
    }


    @Override
    public void animate(boolean isReverseAnim) {
        enteringView.setAlpha(0);

        // Always 300 ms, whichever direction is requested.
        long fadeOutDuration = getFadeOutDuration(isReverseAnim);
        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(exitingView, View.ALPHA, 1, 0).setDuration(fadeOutDuration);
        fadeOutAnim.setInterpolator(new AccelerateInterpolator());
        fadeOutAnim.start();

        ObjectAnimator fadeInAnim =ObjectAnimator.ofFloat(enteringView, View.ALPHA, 0, 1).setDuration(240);
        // The fade-in starts when the 300 ms fade-out ends and lasts 240 ms.
        fadeInAnim.setStartDelay(300);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        fadeInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        fadeInAnim.start();

        // Both lookups start from the first transition, so the list must not be empty. The exit
        // slide runs only when both containers are found.
        ViewGroup enteringContainer = getContainer(targetTransitions.get(0).getEnteringView(), slideInContainerId);

        if (enteringContainer != null) {
            doRecuriveEnterAnim(enteringContainer);
            ViewGroup exitingContainer = getContainer(targetTransitions.get(0).getExitingView(), slideOutContainerId);
            if (exitingContainer != null) {
                doRecuriveOutAnim(exitingContainer);
            }
        }
    }

    /**
     * Package-private, so a subclass in this package can change the fade-out length.
     */
    long getFadeOutDuration(boolean isReverseAnim) {
        return 300;
    }

}
