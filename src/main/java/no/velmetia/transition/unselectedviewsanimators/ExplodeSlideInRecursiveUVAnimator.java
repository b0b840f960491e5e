/*
 * Pushes the children of an explode container away from the first transition's target in step with
 * that target's animated bounds, and hands the fades and the staggered slide-in of a second
 * container to a BottomSlideInRecursiveUVAnimator. The constructor registers a rect update
 * listener and an end listener on the first transition. animate records the direction and captures
 * each child's start bounds into childsAndStartRects, which the update listener reads on every
 * frame. For that reason animate must run before the transition's rect animation begins updating.
 */
package no.velmetia.transition.unselectedviewsanimators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.transition.TTransition;

public class ExplodeSlideInRecursiveUVAnimator extends UnselectedViewAnimator {

    /**
     * Filled by animate and read by the update and end listeners; each child's bounds are captured
     * once, before any translation is applied.
     */
    private List<Pair<View, Rect>> childsAndStartRects;
    private TTransition targetEcplodeTransition;
    /**
     * Chooses which of the target's bounds serve as the reference; animate sets it before the
     * bounds are captured.
     */
    private boolean isExitTransitionAnim = false;
    int explodeContainerId;
    int recursiveConatinerId;
    List<TTransition> transitions;

    public ExplodeSlideInRecursiveUVAnimator(List<TTransition> targetTransitions, int explodeContainerId, int recursiveConatinerId){
        // The first transition drives the explode, while the whole list goes to the slide-in
        // animator so that every target is excluded there.
        targetEcplodeTransition = targetTransitions.get(0);
        this.explodeContainerId = explodeContainerId;
        this.recursiveConatinerId = recursiveConatinerId;
        transitions = targetTransitions;

        targetEcplodeTransition.setRectAnimUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // An enter animation measures against the exiting view's bounds, and an exit animation
            // against the entering view's bounds; the child offset is the animated rect minus this
            // reference.
            private Rect getTargetBoundsInfo(){
                return !isExitTransitionAnim ? targetEcplodeTransition.getExitionViewBoundsInfo() :
                        targetEcplodeTransition.getEnterViewBoundsInfo();
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Rect animatedRect = (Rect) animation.getAnimatedValue();
                Rect targetBoundsInfo = getTargetBoundsInfo();

                // Every frame recomputes the translation of each captured child from the current
                // animated rect.
                for (Pair<View, Rect> childAndRect: childsAndStartRects){
                    translateChildViews(animatedRect, targetBoundsInfo, childAndRect);
                }
            }
        });
        targetEcplodeTransition.addExtraAnimListeners(getEndAnimListener());
    }


    /**
     * Captures the direct children of the explode container, which is found from the root of the
     * entering view.
     */
    private void animateEnterFragment() {
        ViewGroup container = (ViewGroup) targetEcplodeTransition.getEnteringView().getRootView().findViewById(explodeContainerId);
        childsAndStartRects = getStartPositions(container);
    }

    /**
     * Identical to the enter case: the container is still found from the entering view's root, so
     * the same children are captured whichever direction runs.
     */
    private void animateExitingFragment() {
        ViewGroup container = (ViewGroup) targetEcplodeTransition.getEnteringView().getRootView().findViewById(explodeContainerId);
        childsAndStartRects = getStartPositions(container);
    }

    @Override
    public void animate(boolean isExitTransitionAnim) {
        this.isExitTransitionAnim = isExitTransitionAnim;
        if (!isExitTransitionAnim){
            animateEnterFragment();
        } else {
            animateExitingFragment();
        }

        // A new slide-in animator is built on each call and shares this animator's views; the exit
        // flag gives it the 100 ms fade-out instead of 300 ms.
        BottomSlideInRecursiveUVAnimator animator = new BottomSlideInRecursiveUVAnimator(transitions, recursiveConatinerId);
        animator.setViews(enteringView, exitingView);
        animator.animate(isExitTransitionAnim);
    }

    /**
     * Resets the exiting view's vertical translation when the transition's animation ends.
     */
    public AnimatorListenerAdapter getEndAnimListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exitingView.setTranslationY(0);
                for (Pair<View, Rect> child: childsAndStartRects){
                }
            }
        };
    }
    /**
     * Pairs each direct child with its bounds from captureViewBoundsInfo. The transition's exiting
     * view is left out, so the explode never translates it.
     */
    public List<Pair<View, Rect>> getStartPositions(ViewGroup container) {
        List<Pair<View, Rect>> posMap = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++){
            View child = container.getChildAt(i);
            if (child != targetEcplodeTransition.getExitingView()) {
                Pair<View, Rect> pair = new Pair<View, Rect>(child, targetEcplodeTransition.captureViewBoundsInfo(child));
                posMap.add(pair);
            }
        }
        return posMap;
    }

    /**
     * A child counts as above only when it lies wholly above the reference top edge; the below
     * test mirrors this at the bottom edge.
     */
    boolean isViewPositionedAbove(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.bottom <= targetTSNRectRect.top;
    }

    boolean isViewPositionedBelow(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.top >= targetTSNRectRect.bottom;
    }

    /**
     * The left and right tests compare against the reference's center x, so a child that straddles
     * the center moves on neither horizontal side.
     */
    boolean isViewPositionedToRight(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.left >= targetTSNRectRect.centerX();
    }

    boolean isViewPositionedToLeft(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.right <= targetTSNRectRect.centerX();
    }

    /**
     * The checks are independent, so a child above and to the left receives both a Y and an X
     * offset. For example, with a reference top of 400 and an animated top of 300, a child above
     * moves by -100 and follows the target's top edge.
     */
    void translateChildViews(Rect animatedRect, Rect targetTSNRectRect, Pair<View, Rect> childPair) {
        View child = childPair.first;
        Rect childPosition = childPair.second;
        if (isViewPositionedAbove(targetTSNRectRect, childPosition)){
            child.setTranslationY(animatedRect.top - targetTSNRectRect.top);
        }
        if (isViewPositionedBelow(targetTSNRectRect, childPosition)){
            child.setTranslationY(animatedRect.bottom - targetTSNRectRect.bottom);

        }
        if (isViewPositionedToRight(targetTSNRectRect, childPosition)){
            child.setTranslationX(animatedRect.right - targetTSNRectRect.right);

        }
        if (isViewPositionedToLeft(targetTSNRectRect, childPosition)){
            child.setTranslationX(animatedRect.left - targetTSNRectRect.left);

        }
    }
}
