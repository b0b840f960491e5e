/*
 * Carries the settings of one transition as a Serializable object. The exit view is named by an
 * int id and the enter view by a tag, together with the container id, a TransitionPair array and
 * the other-views container id, all given to the constructor. Other options are set later through
 * setters. getReverseMappedTransitionViews derives a new pair array from the stored one.
 */
package no.velmetia.transition.transitioninfo;

import java.io.Serializable;
import java.util.Arrays;

import no.velmetia.transition.TTransitionBase;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.transitionmanagers.BaseTransitionManager;

public class VtoFTransitionInfo implements Serializable {

    public int exitViewId;
    public int containerId;
    public TransitionPair[] transitionPair;
    /**
     * Stays false unless setCrossfadeBackgrounds is called. animateOtherViewsMode and scaleMode
     * stay null, and otherViewsAnimAdditionalContainerId stays 0, until their setters run.
     */
    public boolean crossfadeBackgrounds = false;
    public BaseTransitionManager.AnimateOtherViewsMode animateOtherViewsMode;
    int otherViewsAnimAdditionalContainerId;
    private TTransitionBase.ScaleMode scaleMode;

    public String enterTransitionViewTag;
    public int otherViewsAnimContainerId;

    /**
     * Keeps the caller's array reference rather than a copy. otherViewsAnimContainerId has no
     * setter here, so this is its only assignment in this class.
     */
    public VtoFTransitionInfo(int container, int exitViewId, String enterTransitionViewTag, TransitionPair[] transitionPair, int otherViewsAnimContainerId) {
        containerId = container;
        this.exitViewId = exitViewId;
        this.enterTransitionViewTag = enterTransitionViewTag;
        this.transitionPair = transitionPair;
        this.otherViewsAnimContainerId = otherViewsAnimContainerId;
    }

    public BaseTransitionManager.AnimateOtherViewsMode getAnimateOtherViewsMode() {
        return animateOtherViewsMode;
    }

    public int getOtherViewsAnimAdditionalContainerId() {
        return otherViewsAnimAdditionalContainerId;
    }

    /**
     * Creates one new TransitionPair per entry from its exit and enter ids, enter and exit tags,
     * flip flag and scale mode. The result has the same length as the stored array, which is left
     * untouched. An empty array yields an empty result, and a null array or entry throws
     * NullPointerException.
     */
    public TransitionPair[] getReverseMappedTransitionViews() {
        TransitionPair[] transitionPairBack = new TransitionPair[transitionPair.length];
        for (int i = 0; i < transitionPair.length; i++) {
            transitionPairBack[i] = new TransitionPair(transitionPair[i].exitViewId, transitionPair[i].enterViewId, transitionPair[i].enterViewTag, transitionPair[i].exitViewTag, transitionPair[i].isUseFlipAnim(), transitionPair[i].scaleMode);
        }
        return transitionPairBack;
    }

    public TTransitionBase.ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setAnimateOtherViewsMode(BaseTransitionManager.AnimateOtherViewsMode animateOtherViewsMode) {
        this.animateOtherViewsMode = animateOtherViewsMode;
    }

    public void setCrossfadeBackgrounds(boolean crossfadeBackgrounds) {
        this.crossfadeBackgrounds = crossfadeBackgrounds;
    }

    public void setOtherViewsAnimAdditionalContainerId(int otherViewsAnimAdditionalContainerId) {
        this.otherViewsAnimAdditionalContainerId = otherViewsAnimAdditionalContainerId;
    }

    public void setScaleMode(TTransitionBase.ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }


    /**
     * Prints only the container id, the exit view id, the enter tag and the pairs. A null pair
     * array prints as null.
     */
    @Override
    public String toString() {
        return "TransitionInfo{" +
                "containerId=" + containerId +
                ", exitViewId='" + exitViewId + '\'' +
                ", enterTransitionViewTag='" + enterTransitionViewTag + '\'' +
                ", transitionViewsID=" + Arrays.toString(transitionPair) +
                '}';
    }
}
