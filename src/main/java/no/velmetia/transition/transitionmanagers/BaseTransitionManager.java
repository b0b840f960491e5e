/*
 * Runs a shared-element transition from an exiting view hierarchy to an entering one. Subclasses
 * supply the exiting root through getExititingView and call initTransitions, which pairs each
 * TransitionPair with an exit view. After the entering views are laid out, the pre-draw listener
 * resolves the matching enter views, starts the animator for the remaining views and runs the
 * transitions. Either the last transition's end or an early cancel reaches onTransitionEnd, which
 * notifies the registered listeners and then clears them. Settings made through the setters are
 * read when the animators are built, so they must be made before the pre-draw pass.
 */
package no.velmetia.transition.transitionmanagers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;
import no.velmetia.transition.TTransition;
import no.velmetia.transition.TTransitionBase;
import no.velmetia.transition.TagHelper;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.unselectedviewsanimators.AlphaUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.BottomSlideInRecursiveUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.ExplodeSlideInRecursiveUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.ExplodeUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.ExplodeVerticalPriorityUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.SlideOutBottomUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.SlideOutInRecursiveUVAnimator;
import no.velmetia.transition.unselectedviewsanimators.UnselectedViewAnimator;

public abstract class BaseTransitionManager {

    /**
     * Fired when the run finishes or is cancelled; the listener is dropped after it fires.
     */
    public interface TransitionEndListener {
        void onTransitionEnd();
    }

    /**
     * Selects the UnselectedViewAnimator that animates views outside every transition pair; the
     * mapping is in createUnselectedViewAnimator.
     */
    public enum AnimateOtherViewsMode {
        ALPHA, SLIDE_OUT_BOTTOM, EXPLODE_VERTICAL_PRIORITY, SLIDE_IN_BOTTOM_RECURSIVE, EXPLODE, SLIDE_OUT_IN_RECURSIVE, EXPLODE_SLIDE_IN_RECURSIVE
    }

    /**
     * Passed to the other-views animator; the fragment subclasses also skip storing go-back info
     * while it is true.
     */
    boolean isInGoMackMode = false;
    /**
     * Set when a target view cannot be resolved; it blocks runEnterTransitions and forces the
     * alpha animator.
     */
    boolean isCancelled = false;
    FragmentManager fragmentManager;
    boolean crossFadeBackgrounds = false;
    AnimateOtherViewsMode animateOtherViewsMode = AnimateOtherViewsMode.ALPHA;
    /**
     * Used for any TransitionPair whose own scaleMode is null.
     */
    TTransitionBase.ScaleMode scaleMode = TTransitionBase.ScaleMode.CENTER_SCALE;
    /**
     * Filled by initTransitions with one entry per exit view found, in pair order; subclasses may
     * insert a background transition at index 0.
     */
    List<TTransition> transitions = new ArrayList<TTransition>();
    /**
     * Stays -1 unless a setAnimateOtherViewsMode overload supplies a container id; it is passed
     * unchanged to the animators that take it.
     */
    int otherViewsAnimContainerId = -1;
    // The id of a container to be animated as an additional container.
    int otherViewsAnimAdditionalContainerId = -1;
    private List<TransitionEndListener> transitionEndListeners = new ArrayList<TransitionEndListener>();

    public BaseTransitionManager() {
    }

    public BaseTransitionManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    public BaseTransitionManager(FragmentManager fm, boolean isInGoMackMode) {
        this.fragmentManager = fm;
        this.isInGoMackMode = isInGoMackMode;
    }

    /**
     * The pre-draw listener later casts the root to ViewGroup and the activity to TActivity, so
     * these checks fail early with a readable message.
     */
    private void checkRequirements(TFragment fragment) {
        if (!(fragment.getView() instanceof ViewGroup))
            throw new RuntimeException("FragmentTransitionManager entering fragment must have a ViewGroup as root");
        if (!(fragment.getActivity() instanceof TActivity))
            throw new RuntimeException("FragmentTransitionManager can only be used in TActivity");
    }

    /**
     * When isCancelled is set, AlphaUVAnimator is used whatever the mode. The EXPLODE modes read
     * transitions.get(0), so they need at least one resolved pair.
     */
    private UnselectedViewAnimator createUnselectedViewAnimator() {

        UnselectedViewAnimator animator;
        if (isCancelled) {
            animator = new AlphaUVAnimator();
        } else if (animateOtherViewsMode == AnimateOtherViewsMode.SLIDE_IN_BOTTOM_RECURSIVE) {
            animator = new BottomSlideInRecursiveUVAnimator(transitions, otherViewsAnimContainerId);
        } else if (animateOtherViewsMode == AnimateOtherViewsMode.SLIDE_OUT_IN_RECURSIVE) {
            animator = new SlideOutInRecursiveUVAnimator(transitions, otherViewsAnimContainerId, otherViewsAnimAdditionalContainerId);
        } else if (animateOtherViewsMode == AnimateOtherViewsMode.SLIDE_OUT_BOTTOM) {
            animator = new SlideOutBottomUVAnimator();
        } else if (animateOtherViewsMode == AnimateOtherViewsMode.EXPLODE) {
            animator = new ExplodeUVAnimator(transitions.get(0), otherViewsAnimContainerId);
        } else if (animateOtherViewsMode == AnimateOtherViewsMode.EXPLODE_VERTICAL_PRIORITY) {
            animator = new ExplodeVerticalPriorityUVAnimator(transitions.get(0), otherViewsAnimContainerId);
        } else if (animateOtherViewsMode == AnimateOtherViewsMode.EXPLODE_SLIDE_IN_RECURSIVE) {
            animator = new ExplodeSlideInRecursiveUVAnimator(transitions, otherViewsAnimContainerId, otherViewsAnimAdditionalContainerId);
        } else {
            animator = new AlphaUVAnimator();
        }
        return animator;

    }

    /**
     * Keeps an existing tag. Otherwise it appends the current millisecond time to toString(), so
     * untagged fragments added in different milliseconds get different tags.
     */
    public static String getUniqueTagForFragment(Fragment fragment) {
        String tag;
        if (fragment.getTag() != null) {
            tag = fragment.getTag();
        } else {
            tag = fragment.toString() + System.currentTimeMillis();
        }
        return tag;
    }

    /**
     * Empty hook; a subclass that supports background cross-fading overrides it to insert a
     * background transition.
     */
    protected void addBackgroundCrossfade() {
    }

    public void addTransitionEndListener(TransitionEndListener listener) {
        transitionEndListeners.add(listener);
    }

    /**
     * Ends the run at once without animating, so listeners fire and the subclass cleanup runs.
     */
    void cancelAnimationAndGoToFragment() {
        isCancelled = true;
        onTransitionEnd();
    }

    /**
     * Subclasses return the root that holds the exit views; initTransitions calls findViewById on
     * it, so it must not be null there.
     */
    protected ViewGroup getExititingView() {
        return null;
    }

    /**
     * The listener removes itself on the first pre-draw, after the new fragment's views are laid
     * out, so view lookups are valid. Layout is paused before anything animates, and the
     * subclasses resume it in onTransitionEnd. Enter views must be set before the other-views
     * animator is built and before the background transition is prepended. Returning true lets the
     * frame draw.
     */
    ViewTreeObserver.OnPreDrawListener getPredrawListener(final TFragment newFragment) {
        return new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                newFragment.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                checkRequirements(newFragment);
                ((TActivity) newFragment.getActivity()).pauseLayout();

                initEnterViews((ViewGroup) newFragment.getView());
                initOtherViewsAnimator(newFragment.getView());
                if (crossFadeBackgrounds)
                    addBackgroundCrossfade();
                if (!isCancelled)
                    runEnterTransitions();
                return true;
            }
        };
    }

    /**
     * A per-pair scale mode wins; null falls back to the manager-wide default.
     */
    TTransitionBase.ScaleMode getScaleMode(TransitionPair transitionPair) {
        if (transitionPair.scaleMode == null)
            return scaleMode;
        return transitionPair.scaleMode;
    }

    /**
     * runEnterTransitions attaches this only to the last transition, so the run ends when that
     * animation finishes.
     */
    public AnimatorListenerAdapter getTransitionEndAnimListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onTransitionEnd();
            }
        };
    }

    /**
     * Each target is looked up by id first and then by tag. A single unresolved target cancels the
     * run, but the loop still visits the remaining transitions.
     */
    void initEnterViews(ViewGroup enteringFragmentView) {
        for (TTransition transition : transitions) {
            View enterView = enteringFragmentView.findViewById(transition.getTargetViewId());
            if (enterView == null) {
                enterView = TagHelper.findViewWithTag(enteringFragmentView, transition.getTargetViewTag());
            }
            if (enterView != null) {
                transition.setEnterView(enterView);
            } else {
                cancelAnimationAndGoToFragment();
            }

        }
    }

    /**
     * Gets both roots and starts animating at once. It also runs after a cancel, and in that case
     * uses the alpha animator.
     */
    void initOtherViewsAnimator(View enteringFragmentView) {
        UnselectedViewAnimator unselectedViewAnimator = createUnselectedViewAnimator();
        unselectedViewAnimator.setViews((ViewGroup) enteringFragmentView, getExititingView());
        unselectedViewAnimator.animate(isInGoMackMode);
    }

    /**
     * Clearing first means a reused manager starts empty. Exit views are found by id, then by tag;
     * a pair with no exit view is skipped and cancels the run, so transitions can end up shorter
     * than transitionPairs.
     */
    void initTransitions(TransitionPair[] transitionPairs) {
        transitions.clear();
        for (int i = 0; i < transitionPairs.length; i++) {
            View exitView = getExititingView().findViewById(transitionPairs[i].exitViewId);
            if (exitView == null) {
                exitView = TagHelper.findViewWithTag(getExititingView(), transitionPairs[i].exitViewTag);
            }
            if (exitView != null) {
                transitions.add(new TTransition(transitionPairs[i].enterViewId, transitionPairs[i].enterViewTag, exitView, getScaleMode(transitionPairs[i]), transitionPairs[i].isUseFlipAnim()));
            } else {
                cancelAnimationAndGoToFragment();
            }
        }
    }

    public boolean isCrossFadeBackgrounds() {
        return crossFadeBackgrounds;
    }

    /**
     * Listeners are cleared after firing, so a repeated call notifies nobody. Subclass overrides
     * call this first and then do their own cleanup.
     */
    void onTransitionEnd() {

        for (TransitionEndListener l : transitionEndListeners)
            l.onTransitionEnd();
        transitionEndListeners.clear();
    }

    /**
     * Transitions start in list order and only the final one carries the end listener. With three
     * transitions, only index 2 gets it, and a background transition at index 0 starts first.
     */
    void runEnterTransitions() {
        for (int i = 0; i < transitions.size(); i++) {
            if (i == transitions.size() - 1)
                transitions.get(i).addExtraAnimListeners(getTransitionEndAnimListener());
            transitions.get(i).startAnimating();
        }
    }

    public void setAnimateOtherViewsMode(AnimateOtherViewsMode animateOtherViewsMode) {
        this.animateOtherViewsMode = animateOtherViewsMode;
    }

    /**
     * The additional container id keeps its previous value.
     */
    public void setAnimateOtherViewsMode(AnimateOtherViewsMode animateOtherViewsMode, int otherViewsAnimContainerId) {
        this.animateOtherViewsMode = animateOtherViewsMode;
        this.otherViewsAnimContainerId = otherViewsAnimContainerId;
    }

    /**
     * The additional id is read only by the SLIDE_OUT_IN_RECURSIVE and EXPLODE_SLIDE_IN_RECURSIVE
     * animators.
     */
    public void setAnimateOtherViewsMode(AnimateOtherViewsMode animateOtherViewsMode, int otherViewsAnimContainerId, int otherViewsAnimAdditionalContainerId) {
        this.animateOtherViewsMode = animateOtherViewsMode;
        this.otherViewsAnimContainerId = otherViewsAnimContainerId;
        this.otherViewsAnimAdditionalContainerId = otherViewsAnimAdditionalContainerId;
    }

    public void setCrossFadeBackgrounds(boolean crossFadeBackgrounds) {
        this.crossFadeBackgrounds = crossFadeBackgrounds;
    }

    public void setScaleMode(TTransitionBase.ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }
}
