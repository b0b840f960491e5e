/*
 * Adds a fragment to a container through the back stack and stores a RevealTransitionInfo in its
 * arguments, giving a circular reveal start point. The two public methods differ only in the
 * reveal source the info names. One takes an image resource; the other takes a view id, plus a
 * flag for an exit animation. Here the back-stack entry is named with the fragment's tag.
 */
package no.velmetia.transition.transitionmanagers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import no.velmetia.transition.TFragment;
import no.velmetia.transition.circularreveal.RevealTransitionInfo;

public class RevealTransitionManager {

    /**
     * Used only to begin the add transactions.
     */
    private FragmentManager fragmentManager;

    public RevealTransitionManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * startX and startY are stored as given. The info goes under "CIRCULAR_TRANSITION_INFO", which
     * replaces any earlier entry with that key and keeps the other arguments.
     */
    private void addImageResourceRevealInfo(TFragment enteringFragment, int startX, int startY, int revealImageResourceId) {
        RevealTransitionInfo transitionInfo = new RevealTransitionInfo(startX, startY);
        transitionInfo.setRevealImageResourceId(revealImageResourceId);
        // Do we have any outside arguments passed to the fragment?
        Bundle args = enteringFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("CIRCULAR_TRANSITION_INFO", transitionInfo);
        enteringFragment.setArguments(args);
    }

    /**
     * Same as addImageResourceRevealInfo, but it records a view id and the exit-animation flag
     * instead of an image resource.
     */
    private void addViewIdRevealInfo(TFragment enteringFragment, int startX, int startY, int revealViewId, boolean useRevealExitAnim) {
        RevealTransitionInfo transitionInfo = new RevealTransitionInfo(startX, startY);
        transitionInfo.setRevealViewId(revealViewId);
        transitionInfo.setUseRevealExitAnim(useRevealExitAnim);
        // Do we have any outside arguments passed to the fragment?
        Bundle args = enteringFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("CIRCULAR_TRANSITION_INFO", transitionInfo);
        enteringFragment.setArguments(args);
    }

    /**
     * Same rule as BaseTransitionManager.getUniqueTagForFragment: an existing tag is kept,
     * otherwise toString() plus the current millis is used.
     */
    private String getUniqueTagForFragment(Fragment fragment) {
        String tag;
        if (fragment.getTag() != null) {
            tag = fragment.getTag();
        } else {
            tag = fragment.toString() + System.currentTimeMillis();
        }
        return tag;
    }

    /**
     * The arguments are written before the transaction commits, so the info is already there when
     * the fragment reads them. The same tag names both the fragment and its back-stack entry.
     */
    public void revealAddFragmentByImageId(int startFragmentContainerId, int revealImageResourceId, TFragment enteringFragment, int startX, int startY) {
        String enteringFragmentTag = getUniqueTagForFragment(enteringFragment);
        addImageResourceRevealInfo(enteringFragment, startX, startY, revealImageResourceId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(startFragmentContainerId, enteringFragment, enteringFragmentTag);
        transaction.addToBackStack(enteringFragmentTag);
        transaction.commit();
    }

    /**
     * Same flow as revealAddFragmentByImageId, with a view id as the reveal source.
     */
    public void revealAddFragmentByStartViewId(int startFragmentContainerId, int revealViewId, TFragment enteringFragment, int startX, int startY, boolean useRevealExitAnim) {
        String enteringFragmentTag = getUniqueTagForFragment(enteringFragment);
        addViewIdRevealInfo(enteringFragment, startX, startY, revealViewId, useRevealExitAnim);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(startFragmentContainerId, enteringFragment, enteringFragmentTag);
        transaction.addToBackStack(enteringFragmentTag);
        transaction.commit();
    }
}
