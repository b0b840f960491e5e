/*
 * Animates from a plain view group to a newly added fragment, and back.
 * transitionFromViewToFragment adds the fragment with a pre-draw listener and resolves the exit
 * views in the given view. At the end the view is made invisible rather than removed, so
 * goBackFromFragment can show it again. goBackFromFragment runs at once, with the fragment's root
 * as the exiting side and the container as the entering side, and removes the fragment when done.
 */
package no.velmetia.transition.transitionmanagers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;
import no.velmetia.transition.TTransitionBackground;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.transitioninfo.VtoFTransitionInfo;

public class ViewToFragmentTransitionManager extends BaseTransitionManager {

    /**
     * Set only by goBackFromFragment; this is the fragment removed when the return run ends.
     */
    TFragment exitingFragment;
    private Fragment enteringFragment;
    private ViewGroup exitingView;

    public ViewToFragmentTransitionManager(FragmentManager fm) {
        super(fm);
    }

    public ViewToFragmentTransitionManager(FragmentManager fm, boolean isInGoMackMode) {
        super(fm, isInGoMackMode);
    }

    /**
     * Stores the exiting view's id instead of a fragment tag, together with the container id and
     * the current settings, so the way back can find the view. Skipped in go-back mode.
     */
    private void addGobackTransitionInfo(ViewGroup enteringContainer, TFragment enteringFragment, String enteringFragmentTag, int exitingViewId, TransitionPair[] transitionPairs) {

        boolean addGoback = !isInGoMackMode;

        if (!addGoback)
            return;
        VtoFTransitionInfo transitionInfo = new VtoFTransitionInfo(enteringContainer.getId(),
                exitingViewId,
                enteringFragmentTag,
                transitionPairs, otherViewsAnimContainerId);
        transitionInfo.setAnimateOtherViewsMode(animateOtherViewsMode);
        transitionInfo.setScaleMode(scaleMode);
        transitionInfo.setOtherViewsAnimAdditionalContainerId(otherViewsAnimAdditionalContainerId);

        transitionInfo.setCrossfadeBackgrounds(isCrossFadeBackgrounds());
        Bundle args = enteringFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("V_TO_F_TRANSITION_INFO", transitionInfo);
        enteringFragment.setArguments(args);
    }

    /**
     * The listener and the arguments are set before commit, so both are in place when the fragment
     * is created and drawn.
     */
    private void addNewFragment(ViewGroup enteringContainer, TFragment enteringFragment, ViewGroup exitingView, TransitionPair[] transitionPairs) {
        String enteringFragmentTag = getUniqueTagForFragment(enteringFragment);
        ViewTreeObserver.OnPreDrawListener predrawListener = getPredrawListener(enteringFragment);
        enteringFragment.setOnPreDrawListener(predrawListener);

        addGobackTransitionInfo(enteringContainer, enteringFragment, enteringFragmentTag, exitingView.getId(), transitionPairs);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(enteringContainer.getId(), enteringFragment, enteringFragmentTag);
        transaction.addToBackStack("null");
        transaction.commit();
    }

    @Override
    protected void addBackgroundCrossfade() {
        // The exiting view serves as the old background for the cross-fade.
        TTransitionBackground backgroundChangeTransition = new TTransitionBackground(enteringFragment.getView(), exitingView);
        transitions.add(0, backgroundChangeTransition);
    }

    @Override
    protected ViewGroup getExititingView() {
        return exitingView;
    }

    /**
     * Runs with no pre-draw listener because the container's views are already laid out, so enter
     * views are resolved right away. Setting isInGoMackMode makes onTransitionEnd remove the
     * fragment and is passed to the other-views animator. The container is made visible before
     * lookup, and its context must be a TActivity for the cast.
     */
    public void goBackFromFragment(ViewGroup enteringContainer, TFragment exitingFragment, TransitionPair[] transitionPairs) {
        this.exitingView = (ViewGroup) exitingFragment.getView();
        this.exitingFragment = exitingFragment;
        isInGoMackMode = true;
        enteringContainer.setVisibility(View.VISIBLE);
        initTransitions(transitionPairs);
        ((TActivity) enteringContainer.getContext()).pauseLayout();
        initEnterViews(enteringContainer);
        initOtherViewsAnimator(enteringContainer);
        if (!isCancelled)
            runEnterTransitions();
    }

    /**
     * The mode decides the cleanup. A return pass removes the fragment; a forward pass hides the
     * view with INVISIBLE, which keeps its layout space.
     */
    @Override
    void onTransitionEnd() {
        super.onTransitionEnd();

        ((TActivity) exitingView.getContext()).resumeLayout();

        if (isInGoMackMode)
            fragmentManager.beginTransaction().remove(exitingFragment).commit();
        else
            exitingView.setVisibility(View.INVISIBLE);

    }

    /**
     * Same order as replaceFragment: the add is scheduled, and the exit views are resolved before
     * the pre-draw listener reads transitions.
     */
    public void transitionFromViewToFragment(ViewGroup enteringContainer, TFragment enteringFragment, ViewGroup exitingView, TransitionPair... transitionPairs) {

        this.exitingView = exitingView;
        this.enteringFragment = enteringFragment;
        addNewFragment(enteringContainer, enteringFragment, exitingView, transitionPairs);
        initTransitions(transitionPairs);
    }

}
