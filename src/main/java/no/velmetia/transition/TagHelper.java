/*
 * Finds views by a transition tag stored under the transitionViewTag key; setTransitionTag writes
 * both that keyed tag and the plain tag, but only the keyed one is read back.
 */
package no.velmetia.transition;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TagHelper {

    public static boolean doesViewHaveTag(View targetView, String tag) {
        // A null stored tag never matches, even when the tag argument is null.
        String targetViewTag = (String) targetView.getTag(R.integer.transitionViewTag);
        if (targetViewTag != null) {
            if (targetViewTag.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match of the depth-first search, or null when nothing matches.
     */
    public static View findViewWithTag(ViewGroup searchableView, String tag) {
        List<View> possiblestfinds = findViewWithTagRecursively(searchableView, tag);
        return possiblestfinds.size() == 0 ? null : possiblestfinds.get(0);
    }

    /**
     * Searches depth first in child order. A group that matches is returned alone and its children
     * are not searched; a group that does not match is searched through its children.
     */
    public static List<View> findViewWithTagRecursively(ViewGroup searchableView, String tag) {
        List<View> potentials = new ArrayList<>();

        if (doesViewHaveTag(searchableView, tag)) {
            potentials.add(searchableView);
        } else {

            for (int i = 0; i < searchableView.getChildCount(); i++) {
                View childView = searchableView.getChildAt(i);

                if (childView instanceof ViewGroup) {

                    potentials.addAll(findViewWithTagRecursively((ViewGroup) childView, tag));
                } else {
                    if (doesViewHaveTag(childView, tag)) {
                        potentials.add(childView);
                    }
                }
            }
        }
        return potentials;
    }

    public static void setTransitionTag(View targetView, String tag) {
        targetView.setTag(R.integer.transitionViewTag, tag);
        targetView.setTag(tag);
    }
}
