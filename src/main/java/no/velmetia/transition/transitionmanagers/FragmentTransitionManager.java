/*
 * Swaps one fragment for another with a shared-element transition. replaceFragment records both
 * fragments and adds the entering one in a back-stack transaction, with a pre-draw listener that
 * will run the animation. It then resolves the exit views in the exiting fragment. When the run
 * ends or is cancelled, layout resumes and the exiting fragment is removed in a separate
 * transaction. Outside go-back mode, the current settings are stored in the entering fragment's
 * arguments so the reverse transition can be rebuilt.
 */
package no.velmetia.transition.transitionmanagers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;
import no.velmetia.transition.TTransitionBackground;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.transitioninfo.FtoFTransitionInfo;

public class FragmentTransitionManager extends BaseTransitionManager {

    private Fragment enteringFragment;
    private Fragment exitingFragment;

    public FragmentTransitionManager(FragmentManager fm) {
        super(fm);
    }

    public FragmentTransitionManager(FragmentManager fm, boolean isInGoMackMode) {
        super(fm, isInGoMackMode);
    }

    /**
     * Skipped in go-back mode, so a return pass stores no further info. The info copies the
     * container id, both tags, the pairs, the other-views mode, the scale mode, both container ids
     * and the cross-fade flag. Existing arguments are kept, and only the "F_TO_F_TRANSITION_INFO"
     * entry is added or replaced.
     */
    private void addGobackTransitionInfo(ViewGroup enteringContainer, TFragment enteringFragment, String enteringFragmentTag, String exitingFragmentTag, TransitionPair[] transitionPairs) {
        boolean addExitAnim = !isInGoMackMode;
        if (!addExitAnim)
            return;
        FtoFTransitionInfo transitionInfo = new FtoFTransitionInfo(enteringContainer.getId(),
                exitingFragmentTag, enteringFragmentTag, transitionPairs);
        transitionInfo.setAnimateOtherViewsMode(animateOtherViewsMode);
        transitionInfo.setScaleMode(scaleMode);
        transitionInfo.setOtherViewsAnimContainerId(otherViewsAnimContainerId);
        transitionInfo.setOtherViewsAnimAdditionalContainerId(otherViewsAnimAdditionalContainerId);

        transitionInfo.setCrossfadeBackgrounds(isCrossFadeBackgrounds());

        Bundle args = enteringFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("F_TO_F_TRANSITION_INFO", transitionInfo);
        enteringFragment.setArguments(args);
    }

    /**
     * The listener and the arguments are set before commit, so they are in place when the fragment
     * is created and first drawn. The commit is not run at once, so the pre-draw work happens
     * after replaceFragment returns.
     */
    private void addNewFragment(ViewGroup enteringContainer, TFragment enteringFragment, TFragment exitingFragment, TransitionPair[] transitionPairs) {
        String enteringFragmentTag = getUniqueTagForFragment(enteringFragment);
        ViewTreeObserver.OnPreDrawListener predrawListener = getPredrawListener(enteringFragment);
        enteringFragment.setOnPreDrawListener(predrawListener);
        addGobackTransitionInfo(enteringContainer, enteringFragment, enteringFragmentTag, exitingFragment.getTag(), transitionPairs);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(enteringContainer.getId(), enteringFragment, enteringFragmentTag);
        transaction.addToBackStack("null");
        transaction.commit();
    }

    @Override
    protected void addBackgroundCrossfade() {
        // Inserted at index 0 so it starts first and the last pair keeps the end listener.
        TTransitionBackground backgroundChangeTransition = new TTransitionBackground(enteringFragment.getView(), exitingFragment.getView());
        transitions.add(0, backgroundChangeTransition);
    }

    /**
     * Plain add with no animation, no pre-draw listener and no go-back info; no fragment is
     * removed.
     */
    public void addFragment(int containerId, TFragment fragment) {
        String fragmentTag = getUniqueTagForFragment(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerId, fragment, fragmentTag);
        transaction.addToBackStack("null");
        transaction.commit();
    }

    @Override
    protected ViewGroup getExititingView() {
        return (ViewGroup) exitingFragment.getView();
    }

    /**
     * Listeners fire first, then resumeLayout undoes the pause made in the pre-draw listener, then
     * the exiting fragment is removed.
     */
    @Override
    void onTransitionEnd() {
        super.onTransitionEnd();
        ((TActivity) exitingFragment.getActivity()).resumeLayout();
        fragmentManager.beginTransaction().remove(exitingFragment).commit();
    }

    /**
     * addNewFragment only schedules the add, so initTransitions can fill transitions from the
     * exiting fragment's views before the pre-draw listener reads them.
     */
    public void replaceFragment(ViewGroup enteringContainer, TFragment enteringFragment, TFragment exitingFragment, TransitionPair... transitionPairs) {
        this.exitingFragment = exitingFragment;
        this.enteringFragment = enteringFragment;
        addNewFragment(enteringContainer, enteringFragment, exitingFragment, transitionPairs);
        initTransitions(transitionPairs);
    }

}
