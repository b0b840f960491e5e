/*
 * Variant of the explode animator in which each child moves along only one axis, with vertical
 * movement taking precedence.
 */
package no.velmetia.transition.unselectedviewsanimators;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import no.velmetia.transition.TTransition;

public class ExplodeVerticalPriorityUVAnimator extends ExplodeUVAnimator {

    public ExplodeVerticalPriorityUVAnimator(TTransition transition, int explodeContainerId) {
        super(transition, explodeContainerId);
    }

    /**
     * The else-if chain applies X movement only to children that overlap the reference vertically.
     * For example, a child above and to the left of the target moves only in Y, where the base
     * class would move it on both axes.
     */
    @Override
    void translateChildViews(Rect animatedRect, Rect targetTSNRectRect, Pair<View, Rect> childPair) {
        View child = childPair.first;
        Rect childPosition = childPair.second;
        if (isViewPositionedAbove(targetTSNRectRect, childPosition)){
            child.setTranslationY(animatedRect.top - targetTSNRectRect.top);
        } else if (isViewPositionedBelow(targetTSNRectRect, childPosition)){
            child.setTranslationY(animatedRect.bottom - targetTSNRectRect.bottom);
        } else if (isViewPositionedToRight(targetTSNRectRect, childPosition)){
            child.setTranslationX(animatedRect.right - targetTSNRectRect.right);
        } else if (isViewPositionedToLeft(targetTSNRectRect, childPosition)){
            child.setTranslationX(animatedRect.left - targetTSNRectRect.left);
        }
    }
}
