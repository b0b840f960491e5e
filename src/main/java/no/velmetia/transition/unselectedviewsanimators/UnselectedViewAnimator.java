package no.velmetia.transition.unselectedviewsanimators;

import android.view.ViewGroup;

/**
 * For animating unselected views in transition
 */
public abstract class UnselectedViewAnimator {

    /**
     * Set through the setters before animate() runs. Subclasses read both fields directly.
     */
    public ViewGroup enteringView;
    public ViewGroup exitingView;


    /**
     * Start animation
     * @param isExitTransitionAnim is the animation for exit transition
     */
    public void animate(boolean isExitTransitionAnim){}

    public void setEnteringView(ViewGroup enteringView) {
        this.enteringView = enteringView;
    }

    public void setExitingView(ViewGroup exitingView) {
        this.exitingView = exitingView;
    }

    /**
     * Sets both views in one call, as used when one animator hands its views to another.
     */
    public void setViews(ViewGroup enteringView, ViewGroup exitingView){
        this.enteringView = enteringView;
        this.exitingView = exitingView;
    }
}
