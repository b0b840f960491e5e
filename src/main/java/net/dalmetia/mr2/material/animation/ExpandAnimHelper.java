/*
 * Animates a RelativeLayout container between a collapsed and an expanded child layout. Expanding
 * or collapsing runs a view-to-view transition between the two layouts, paired through their
 * empty-view ids, then animates the container's layout height from one child's height to the
 * other's. At the same time the enclosing ScrollView scrolls toward a sticky offset. The expanded
 * height is measured once, on the expanded view's first layout, and cached in a static field that
 * every instance shares.
 */
package net.dalmetia.mr2.material.animation;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import net.dalmetia.mr2.R;

import no.velmetia.transition.TRectEvaluator;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.interpolator.QuintInOut;
import no.velmetia.transition.transitionmanagers.BaseTransitionManager;
import no.velmetia.transition.transitionmanagers.ViewToViewTransitionManager;

public class ExpandAnimHelper {

    public static final int DURATION = 500;
    /**
     * Static, so a height measured by one instance is reused by all instances; zero means not yet
     * measured, and animateExpanded then measures it.
     */
    public static int expandedViewHeight = 0;

    /**
     * Applies only to the container height animation; the scroll animations set their own
     * interpolators.
     */
    TimeInterpolator interpolator = new QuintInOut();
    private AnimatorListenerAdapter animFinishedListener;


    ViewGroup collapsedView;
    ViewGroup expandedView;
    RelativeLayout rootContainer;



    public ExpandAnimHelper(ViewGroup collapsedView, ViewGroup expandedView, RelativeLayout rootContainer) {
        this.collapsedView = collapsedView;
        this.expandedView = expandedView;
        this.rootContainer = rootContainer;
    }


    /**
     * Scrolls from the current position to the container's top plus the sticky-point dimension,
     * over the same duration as the height change; needs a ScrollView ancestor of rootContainer.
     */
    private void animateScroll() {
        ScrollView scrollView = getScrollView();
        ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY",
                scrollView.getScrollY(),
                rootContainer.getTop() + ((int)rootContainer.getResources().getDimension(R.dimen.charm_sticky_point)));
        anim.setDuration(DURATION);
        anim.setInterpolator(new AccelerateInterpolator(1.5f));
        anim.start();
    }

    /**
     * Mirror of the transition in animateCollapsed, with the view, root-id and empty-view-id
     * arguments swapped.
     */
    private void transitionBetweenViews() {
        ViewToViewTransitionManager transitionManager = new ViewToViewTransitionManager();
        transitionManager.setAnimateOtherViewsMode(BaseTransitionManager.AnimateOtherViewsMode.SLIDE_OUT_IN_RECURSIVE, R.id.expandedViewRoot, R.id.collapsedRoot);
        transitionManager.transitionFromViewToView(
                expandedView,
                collapsedView,
                new TransitionPair(
                        R.id.expanded_emptyview,
                        R.id.collapsed_emptyview));
    }


    public void animateCollapsed() {
        ViewToViewTransitionManager transitionManager = new ViewToViewTransitionManager();
        transitionManager.setAnimateOtherViewsMode(BaseTransitionManager.AnimateOtherViewsMode.SLIDE_OUT_IN_RECURSIVE, R.id.collapsedRoot, R.id.expandedViewRoot);
        transitionManager.transitionFromViewToView(
                collapsedView,
                expandedView,
                new TransitionPair(
                        R.id.collapsed_emptyview,
                        R.id.expanded_emptyview));

        // container
        animateContainerHeight(expandedView.getHeight(), collapsedView.getHeight());
    }


    /**
     * Interpolates a Rect whose only nonzero edge is bottom, so rect.height() is the animated
     * height that setContainerSize applies on every frame.
     */
    public void animateContainerHeight(int heightA, int heightB) {
        ValueAnimator anim = ValueAnimator.ofObject(new TRectEvaluator(),
                new Rect(0,0,0,heightA),
                new Rect(0,0,0,heightB));

        anim.setDuration(DURATION);
        anim.setInterpolator(interpolator);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Rect newRect = (Rect) animator.getAnimatedValue();
                setContainerSize(newRect);
            }
        });

        // Attached to every height animation started while set, including the one started later
        // from the layout callback in animateExpanded.
        if(animFinishedListener!=null) {
            anim.addListener(animFinishedListener);
        }
        anim.start();
        animateScroll();
    }

    public void animateExpanded() {
        transitionBetweenViews();

        // if this is first time, make expandedview INVISIBLE so we can get the correct height
        if(expandedViewHeight==0) {
            expandedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                    // Removed at once so the measurement and animation run only for the first
                    // layout change.
                    view.removeOnLayoutChangeListener(this);
                    expandedView.setVisibility(View.VISIBLE);
                    expandedViewHeight = expandedView.getHeight();
                    animateContainerHeight(collapsedView.getHeight(), expandedViewHeight);
                }
            });
            // INVISIBLE, unlike GONE, keeps the view in layout, so the callback above sees its
            // real height while it stays hidden.
            expandedView.setVisibility(View.INVISIBLE);
        } else
            animateContainerHeight(collapsedView.getHeight(), expandedViewHeight);
    }

    /**
     * Shrinks the container to zero height without any view transition, starting from the expanded
     * view's current height.
     */
    public void animateGone() {
        animateContainerHeight(expandedView.getHeight(), 0);
    }
    /**
     * For example, scrollY 150 and pixels 80 animate from 150 to 230 over 200 ms; a negative value
     * scrolls up.
     */
    public void animateScrollBy(int pixels) {
        ScrollView scrollView = getScrollView();

        ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY",
                scrollView.getScrollY(),
                scrollView.getScrollY()+pixels);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }


    /**
     * Walks up from rootContainer and stops at the first ScrollView; returns null if a null or
     * non-View parent is reached first.
     */
    public ScrollView getScrollView() {
        ScrollView scrollView = null;
        View parent = rootContainer;
        while (parent.getParent() != null && parent.getParent() instanceof View) {
            parent = (View)parent.getParent();

            if (parent instanceof ScrollView) {
                scrollView = (ScrollView)parent;
                break;
            }
        }
        return scrollView;
    }

    public AnimatorListenerAdapter getAnimFinishedListener() {
        return animFinishedListener;
    }

    public void setAnimFinishedListener(AnimatorListenerAdapter animFinishedListener) {
        this.animFinishedListener = animFinishedListener;
    }

    /**
     * Writes the height straight into the existing layout params; requestLayout makes it take
     * effect on the next layout pass.
     */
    public void setContainerSize(Rect rect) {
        rootContainer.getLayoutParams().height = rect.height();
        rootContainer.requestLayout();
    }

}
