/*
 * Holds the mutable settings of one fragment transition: container, source view, both fragments,
 * crossfade pairs and app bar height. TV2FragmentTransition fills these through its chained
 * setters, and BackgroundCrossfader reads them while animating.
 */
package no.velmetia.transition.tv2transitions;

import android.view.View;
import android.view.ViewGroup;

import no.velmetia.transition.TFragment;
import no.velmetia.transition.TransitionPair;

public class TV2TransitionInfo {

    /**
     * May be null; the pairs are used as given and are not copied.
     */
    private TransitionPair[] crossfadeViews;
    private ViewGroup containerView;
    private View sourceView;
    private TFragment sourceFragment;
    private TFragment targetFragment;
    /**
     * Defaults to zero, in which case the target top is left unshifted.
     */
    private float appbarHeight;

    public float getAppbarHeight() {
        return appbarHeight;
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public TransitionPair[] getCrossfadeViews() {
        return crossfadeViews;
    }

    /**
     * Builds one new pair for each configured pair, in the same order, passing the exit id, the
     * enter id, the enter tag and the exit tag, then the flip flag and the scale mode unchanged.
     * If crossfadeViews is null, reading its length throws.
     */
    public TransitionPair[] getReverseMappedTransitionViews() {
        TransitionPair[] reverseMappedTransitionViews = new TransitionPair[crossfadeViews.length];

        for (int i = 0; i < crossfadeViews.length; i++) {
            reverseMappedTransitionViews[i] =
                new TransitionPair(crossfadeViews[i].exitViewId, crossfadeViews[i].enterViewId, crossfadeViews[i].enterViewTag,
                    crossfadeViews[i].exitViewTag, crossfadeViews[i].isUseFlipAnim(), crossfadeViews[i].scaleMode);
        }
        return reverseMappedTransitionViews;
    }

    public TFragment getSourceFragment() {
        return sourceFragment;
    }

    public View getSourceView() {
        return sourceView;
    }

    public TFragment getTargetFragment() {
        return targetFragment;
    }

    public void setAppbarHeight(float appbarHeight) {
        this.appbarHeight = appbarHeight;
    }

    public void setContainerView(ViewGroup containerView) {
        this.containerView = containerView;
    }

    public void setCrossfadeViews(TransitionPair[] crossfadeViews) {
        this.crossfadeViews = crossfadeViews;
    }

    public void setSourceFragment(TFragment sourceFragment) {
        this.sourceFragment = sourceFragment;
    }

    public void setSourceView(View sourceView) {
        this.sourceView = sourceView;
    }

    public void setTargetFragment(TFragment targetFragment) {
        this.targetFragment = targetFragment;
    }
}
