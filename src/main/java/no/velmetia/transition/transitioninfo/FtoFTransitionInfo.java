/*
 * Carries the settings of one transition as a Serializable object: the container id, the exit and
 * enter view tags and a TransitionPair array, all given to the constructor. Other options are set
 * afterwards through setters. Callers read values through the public fields or the getters.
 * getReverseMappedTransitionViews derives a new pair array from the stored one. For the object to
 * be written out, every non-transient field's type must itself be serializable.
 */
package no.velmetia.transition.transitioninfo;

import java.io.Serializable;
import java.util.Arrays;

import no.velmetia.transition.TTransitionBase;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.transitionmanagers.BaseTransitionManager;

public class FtoFTransitionInfo implements Serializable {

    public String exitTransitionViewTag, enterTransitionViewTag;
    public int containerId;
    public TransitionPair[] transitionPair;
    /**
     * Stays false unless setCrossfadeBackgrounds is called.
     */
    public boolean crossfadeBackgrounds = false;
    public BaseTransitionManager.AnimateOtherViewsMode animateOtherViewsMode;
    /**
     * Package-private and 0 until set, as is otherViewsAnimContainerId below.
     * animateOtherViewsMode and scaleMode stay null until their setters run.
     */
    int otherViewsAnimAdditionalContainerId;
    private TTransitionBase.ScaleMode scaleMode;
    public int otherViewsAnimContainerId;

    /**
     * Keeps the caller's array reference rather than a copy, so later changes the caller makes to
     * that array show through here.
     */
    public FtoFTransitionInfo(int container, String exitTransitionViewTag, String enterTransitionViewTag, TransitionPair[] transitionPair) {
        containerId = container;
        this.exitTransitionViewTag = exitTransitionViewTag;
        this.enterTransitionViewTag = enterTransitionViewTag;
        this.transitionPair = transitionPair;
    }

    public BaseTransitionManager.AnimateOtherViewsMode getAnimateOtherViewsMode() {
        return animateOtherViewsMode;
    }

    public int getOtherViewsAnimAdditionalContainerId() {
        return otherViewsAnimAdditionalContainerId;
    }

    /**
     * Builds a new array of the same length, with one new TransitionPair per entry. Each gets the
     * entry's exit and enter view ids, its enter and exit view tags, its flip flag and its scale
     * mode. The stored array itself is not changed. An empty array gives an empty result, and a
     * null array or null entry throws NullPointerException.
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

    public void setOtherViewsAnimContainerId(int otherViewsAnimContainerId) {
        this.otherViewsAnimContainerId = otherViewsAnimContainerId;
    }


    public void setScaleMode(TTransitionBase.ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }


    /**
     * Prints only the container id, the two tags and the pairs. Crossfade, mode, scale and the
     * other-view container ids are left out, and a null pair array prints as null.
     */
    @Override
    public String toString() {
        return "TransitionInfo{" +
                "containerId=" + containerId +
                ", exitTransitionViewTag='" + exitTransitionViewTag + '\'' +
                ", enterTransitionViewTag='" + enterTransitionViewTag + '\'' +
                ", transitionViewsID=" + Arrays.toString(transitionPair) +
                '}';
    }
}
