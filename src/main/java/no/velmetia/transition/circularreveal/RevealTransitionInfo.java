/*
 * Stores where a reveal transition starts (originX, originY) as a Serializable value, along with
 * an image resource id, a view id and a flag for using the reveal exit animation. The origin is
 * fixed by the constructor, and the other three are set afterwards through setters.
 */
package no.velmetia.transition.circularreveal;

import java.io.Serializable;

public class RevealTransitionInfo implements Serializable {

    private int revealImageResourceId;
    /**
     * Stays -1 until setRevealViewId is called. revealImageResourceId starts at 0 and
     * useRevealExitAnim starts at false.
     */
    private int revealViewId =-1;
    private boolean useRevealExitAnim;
    int originX, originY;

    public RevealTransitionInfo(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getRevealImageResourceId() {
        return revealImageResourceId;
    }

    public int getRevealViewId() {
        return revealViewId;
    }

    public boolean isUseRevealExitAnim() {
        return useRevealExitAnim;
    }

    public void setRevealImageResourceId(int revealImageResourceId) {
        this.revealImageResourceId = revealImageResourceId;
    }

    public void setRevealViewId(int revealViewId) {
        this.revealViewId = revealViewId;
    }

    public void setUseRevealExitAnim(boolean useRevealExitAnim) {
        this.useRevealExitAnim = useRevealExitAnim;
    }
}
