/*
 * Moves the children of an explode container outward in step with a single transition's animated
 * target bounds, and also fades and slides the whole entering and exiting views. The constructor
 * hooks a rect update listener and an end listener into the transition. animate records the
 * direction, captures the children's start bounds and starts fade timings that differ for enter
 * and exit. Subclasses change how children are pushed by overriding translateChildViews.
 */
package no.velmetia.transition.unselectedviewsanimators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.transition.TTransition;

public class ExplodeUVAnimator extends UnselectedViewAnimator {

    int explodeContainerId;
    /**
     * Captured by animate before the rect animation runs; the update listener reads it on every
     * frame.
     */
    private List<Pair<View, Rect>> childsAndStartRects;
    private boolean isExitTransitionAnim = false;
    private TTransition targetTransition;

    public ExplodeUVAnimator(TTransition targetTransition, int explodeContainerId){
        this.targetTransition = targetTransition;
        this.explodeContainerId = explodeContainerId;
        this.targetTransition.setRectAnimUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // An enter animation uses the exiting view's bounds as the reference, and an exit
            // animation uses the entering view's bounds.
            private Rect getTargetBoundsInfo(){
                return !isExitTransitionAnim ? ExplodeUVAnimator.this.targetTransition.getExitionViewBoundsInfo() :
                        ExplodeUVAnimator.this.targetTransition.getEnterViewBoundsInfo();
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Rect animatedRect = (Rect) animation.getAnimatedValue();
                Rect targetBoundsInfo = getTargetBoundsInfo();

                // Each frame re-derives every child's offset from the current animated rect, so no
                // earlier offset accumulates.
                for (Pair<View, Rect> childAndRect: childsAndStartRects){
                    translateChildViews(animatedRect, targetBoundsInfo, childAndRect);
                }
            }
        });
        // Clears the translations when the transition's own animation finishes.
        this.targetTransition.addExtraAnimListeners(getEndAnimListener());
    }


    /**
     * On enter, the exiting view fades out by 360 ms while the entering view slides up from 200 dp
     * below and fades in from 420 to 600 ms.
     */
    private void animateEnterFragment() {
        ViewGroup container = (ViewGroup) targetTransition.getEnteringView().getRootView().findViewById(explodeContainerId);
        childsAndStartRects = getStartPositions(container);
        // Density converts dp to pixels; at density 2.0 the slide starts 400 px below.
        float density = enteringView.getResources().getDisplayMetrics().density;
        enterTranslateY(200 * density);
        enteringView.setAlpha(0);
        // The fade-in runs from 420 to 600 ms and the slide from 300 to 600 ms, so both finish
        // together.
        enteringView.animate().setStartDelay(420).alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(180).start();
        // The exiting view is fully transparent at 360 ms, before the entering fade-in starts at
        // 420 ms.
        exitingView.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(360).start();
    }

    /**
     * On exit, nothing slides: the exiting view fades out over 180 ms, and the entering view fades
     * in linearly from 180 to 480 ms, starting as the fade-out ends.
     */
    private void animateExitingFragment() {
        ViewGroup container = (ViewGroup) targetTransition.getEnteringView().getRootView().findViewById(explodeContainerId);
        childsAndStartRects = getStartPositions(container);
        enteringView.setAlpha(0);
        enteringView.animate().setStartDelay(180).alpha(1).setInterpolator(new LinearInterpolator()).setDuration(300).start();
        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(exitingView, View.ALPHA, 1, 0).setDuration(180);
        fadeOutAnim.setInterpolator(new AccelerateInterpolator());
        fadeOutAnim.start();
    }

    /**
     * The slide waits 300 ms, then decelerates to its resting position over 300 ms.
     */
    private void enterTranslateY(float fromY) {
        ObjectAnimator translateYAnim =  ObjectAnimator.ofFloat(enteringView, View.TRANSLATION_Y, fromY, 0).setDuration(300);
        translateYAnim.setStartDelay(300);
        translateYAnim.setInterpolator(new DecelerateInterpolator());
        translateYAnim.start();
    }

    @Override
    public void animate(boolean isExitTransitionAnim) {
        // The direction is stored before the bounds are captured, because the update listener
        // chooses its reference from it.
        this.isExitTransitionAnim = isExitTransitionAnim; 
        if (!isExitTransitionAnim){
            animateEnterFragment();
        } else {
            animateExitingFragment();
        }
    }

    /**
     * Resets the exiting view's Y and every captured child's X and Y to 0, so the container is
     * left in its laid-out state after the transition.
     */
    public AnimatorListenerAdapter getEndAnimListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exitingView.setTranslationY(0);
                for (Pair<View, Rect> child: childsAndStartRects){
                    child.first.setTranslationX(0);
                    child.first.setTranslationY(0);
                }
            }
        };
    }
    /**
     * Pairs each direct child except the transition's exiting view with its captured bounds, so
     * the explode never moves the exiting view.
     */
    public List<Pair<View, Rect>> getStartPositions(ViewGroup container) {
        List<Pair<View, Rect>> posMap = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++){
            View child = container.getChildAt(i);
            if (child != targetTransition.getExitingView()) {
                Pair<View, Rect> pair = new Pair<View, Rect>(child, targetTransition.captureViewBoundsInfo(child));
                posMap.add(pair);
            }
        }
        return posMap;
    }

    /**
     * Above and below need the child to be wholly outside the reference's top or bottom edge.
     */
    boolean isViewPositionedAbove(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.bottom <= targetTSNRectRect.top;
    }

    boolean isViewPositionedBelow(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.top >= targetTSNRectRect.bottom;
    }

    /**
     * Left and right compare against the reference's center x, so a child spanning the center gets
     * no horizontal offset.
     */
    boolean isViewPositionedToRight(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.left >= targetTSNRectRect.centerX();
    }

    boolean isViewPositionedToLeft(Rect targetTSNRectRect, Rect childStartRect){
        return childStartRect.right <= targetTSNRectRect.centerX();
    }

    /**
     * All four checks apply independently, so a child in a diagonal position moves on both axes.
     * For example, a reference right of 500 and an animated right of 650 shift a child to the
     * right by 150.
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
