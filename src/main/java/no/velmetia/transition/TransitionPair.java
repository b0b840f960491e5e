/*
 * Serializable description of one pairing of an exit view and an enter view, by view ids or by
 * tags, with a flip flag and a scale mode.
 */
package no.velmetia.transition;

import java.io.Serializable;

public class TransitionPair implements Serializable {
    /**
     * -1000 marks an id that was not given; the tag-only constructors leave both ids at this
     * value.
     */
    public int enterViewId = -1000, exitViewId = -1000;
    /**
     * These stay null when a constructor without tags is used.
     */
    public String exitViewTag, enterViewTag;
    /**
     * False unless a constructor takes it.
     */
    boolean useFlipAnim = false;
    /**
     * Null unless the constructor takes a scale mode; the tag-only constructors never set it.
     */
    public TTransitionBase.ScaleMode scaleMode;

    public TransitionPair(int enterViewId, int exitViewId) {
        this.enterViewId = enterViewId;
        this.exitViewId = exitViewId;
    }

    /**
     * Argument order differs: ids come enter first, tags come exit first.
     */
    public TransitionPair(int enterViewId, int exitViewId, String exitViewTag, String enterViewTag, boolean useFlipAnim, TTransitionBase.ScaleMode scaleMode) {
        this.enterViewId = enterViewId;
        this.exitViewId = exitViewId;
        this.useFlipAnim = useFlipAnim;
        this.scaleMode = scaleMode;
        this.exitViewTag = exitViewTag;
        this.enterViewTag = enterViewTag;
    }

    public TransitionPair(int enterViewId, int exitViewId, boolean useFlipAnim) {
        this.enterViewId = enterViewId;
        this.exitViewId = exitViewId;
        this.useFlipAnim = useFlipAnim;
    }

    public TransitionPair(int enterViewId, int exitViewId, boolean useFlipAnim, TTransitionBase.ScaleMode scaleMode) {
        this.enterViewId = enterViewId;
        this.exitViewId = exitViewId;
        this.useFlipAnim = useFlipAnim;
        this.scaleMode = scaleMode;
    }

    public TransitionPair(String exitViewTag, String enterViewTag) {
        this.exitViewTag = exitViewTag;
        this.enterViewTag = enterViewTag;
    }

    public TransitionPair(String exitViewTag, String enterViewTag, boolean useFlipAnim) {
        this.exitViewTag = exitViewTag;
        this.enterViewTag = enterViewTag;
        this.useFlipAnim = useFlipAnim;
    }

    public boolean isUseFlipAnim() {
        return useFlipAnim;
    }
}
