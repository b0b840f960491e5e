/*
 * Swaps two view groups in one hierarchy with a shared-element transition, without using
 * fragments. transitionFromViewToView makes the entering view visible, hooks a one-shot pre-draw
 * listener to it and resolves the exit views. On the next pre-draw the listener resolves the enter
 * views and starts the animations. At the end the exiting view is hidden with GONE.
 */
package no.velmetia.transition.transitionmanagers;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import no.velmetia.transition.TActivity;
import no.velmetia.transition.TransitionPair;

public class ViewToViewTransitionManager extends BaseTransitionManager {

    private ViewGroup enteringView;
    private ViewGroup exitingView;

    @Override
    protected ViewGroup getExititingView() {
        return exitingView;
    }

    /**
     * Removes itself on the entering view's first pre-draw after it becomes visible, when its
     * children have been laid out.
     */
    ViewTreeObserver.OnPreDrawListener getPredrawListener() {
        return new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                enteringView.getViewTreeObserver().removeOnPreDrawListener(this);
                initEnterViews(enteringView);
                initOtherViewsAnimator(enteringView);
                if (!isCancelled)
                    runEnterTransitions();
                return true;
            }
        };
    }

    @Override
    void onTransitionEnd() {
        super.onTransitionEnd();
        ((TActivity) exitingView.getContext()).resumeLayout();
        exitingView.setVisibility(View.GONE);
    }

    /**
     * initTransitions runs right after the listener is added and before the next frame, so
     * transitions is filled by the time onPreDraw reads it.
     */
    public void transitionFromViewToView(ViewGroup enteringView, ViewGroup exitingView, TransitionPair... transitionPairs) {
        this.exitingView = exitingView;
        this.enteringView = enteringView;
        enteringView.setVisibility(View.VISIBLE);
        ViewTreeObserver.OnPreDrawListener predrawListener = getPredrawListener();
        enteringView.getViewTreeObserver().addOnPreDrawListener(predrawListener);
        initTransitions(transitionPairs);
    }
}
