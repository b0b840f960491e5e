/*
 * Captures where an exiting view and an entering view sit in the activity's content area. It
 * places snapshot views over them in the activity's suppress frame layout and leaves the motion to
 * subclasses that override createAnimations. Bounds are captured when a view is handed in, through
 * a constructor or setEnterView, so the enter view must be set before startAnimating.
 * startAnimating makes the exit snapshot, then the enter snapshot, and passes both to
 * createAnimations; the real views are hidden when a snapshot first draws.
 */
package no.velmetia.transition;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class TTransitionBase {
    public final static int FADE_ANIM_DURATION = 75;
    public final static int ANIM_DURATION = 600;
    protected View exitingView;
    /**
     * Exit view bounds relative to the content area's top, taken once at construction and not
     * refreshed if the view moves later.
     */
    protected Rect exitionViewBoundsInfo;
    protected View enterView;
    /**
     * Shared by every instance: -1 means not yet read, and once the first capture sets it, all
     * later captures reuse it.
     */
    private static int activityContentTop = -1;
    protected Rect enterViewBoundsInfo;
    private int targetViewId;
    private String targetViewTag = "";
    protected boolean shouldUseFlipAnim;
    ScaleMode scaleMode;
    protected List<AnimatorListenerAdapter> extraAnimListeners = new ArrayList<>();
    protected ValueAnimator.AnimatorUpdateListener rectAnimUpdateListener;

    /**
     * Example: a view at window y 300 under a content top of 75, with width 200 and scaleX 1.5,
     * gives top 225 and right x + 300. Width and height are multiplied by the view's scale so the
     * rect matches the drawn size.
     */
    public static Rect captureViewBoundsInfo(View view) {
        int[] viewLocationInWindow = new int[2];
        view.getLocationInWindow(viewLocationInWindow);
        int x = viewLocationInWindow[0];
        activityContentTop = getActivityContentTop(view);
        int y = viewLocationInWindow[1] - activityContentTop;
        int w = (int) (view.getWidth() * view.getScaleX());
        int h = (int) (view.getHeight() * view.getScaleY());
        return new Rect(x, y, x + w, y + h);

    }

    /**
     * The view's context must be an Activity, or the cast fails.
     */
    private static int getActivityContentTop(View view) {
        int contentTop;
        if (activityContentTop == -1) {
            Activity activity = (Activity) view.getContext();
            View content = activity.getWindow().findViewById(android.R.id.content);
            contentTop = content.getTop();
        } else {
            contentTop = activityContentTop;
        }
        return contentTop;
    }

    public void addExtraAnimListeners(AnimatorListenerAdapter animListener) {
        extraAnimListeners.add(animListener);
    }

    protected void createAnimations(final TransitionSnapShotView exitSnapShot, final TransitionSnapShotView enterSnapShot) {
    }

    /**
     * The snapshot starts with zero-sized layout params; its real bounds come from
     * TBoundsEvaluator.setBoundsToView with the captured rect. The hardware layer lets the
     * animations redraw it from a cached layer.
     */
    protected TransitionSnapShotView createTransitionSnapShowView(View viewToSnapShot, Rect viewBoundsInfo) {
        TransitionSnapShotView snapshotView = new TransitionSnapShotView(viewToSnapShot.getContext(), viewToSnapShot, scaleMode,false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        ((TActivity) viewToSnapShot.getContext()).getSuppressFrameLayout().addView(snapshotView, params);
        TBoundsEvaluator.setBoundsToView(snapshotView, viewBoundsInfo);
        snapshotView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The real views are hidden only when the snapshot is about to draw, so they never vanish
        // before something covers them.
        snapshotView.getViewTreeObserver().addOnPreDrawListener(getPreDrawListener(snapshotView));
        return snapshotView;
    }

    public Rect getEnterViewBoundsInfo() {
        return enterViewBoundsInfo;
    }

    public View getEnteringView() {
        return enterView;
    }

    public int getExitViewId() {
        return exitingView.getId();
    }

    public View getExitingView() {
        return exitingView;
    }

    public Rect getExitionViewBoundsInfo() {
        return exitionViewBoundsInfo;
    }

    public ViewTreeObserver.OnPreDrawListener getPreDrawListener(final View transitionSnapShotView) {
        return new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself makes this run for the first frame only; both enterView and
                // exitingView must be non-null by then.
                transitionSnapShotView.getViewTreeObserver().removeOnPreDrawListener(this);
                enterView.setVisibility(View.INVISIBLE);
                exitingView.setVisibility(View.INVISIBLE);
                return true;
            }
        };
    }

    public int getTargetViewId() {
        return targetViewId;
    }

    public String getTargetViewTag() {
        return targetViewTag;
    }

    public void setEnterView(View enterView) {
        this.enterView = enterView;
        enterViewBoundsInfo = captureViewBoundsInfo(enterView);
    }

    public void setRectAnimUpdateListener(ValueAnimator.AnimatorUpdateListener rectAnimUpdateListener) {
        this.rectAnimUpdateListener = rectAnimUpdateListener;
    }

    public void startAnimating() {
        // In this order the enter snapshot is added later, so the FrameLayout draws it above the
        // exit snapshot at equal elevation.
        TransitionSnapShotView exitView = createTransitionSnapShowView(exitingView, exitionViewBoundsInfo);
        TransitionSnapShotView enterView = createTransitionSnapShowView(this.enterView, enterViewBoundsInfo);
        createAnimations(exitView, enterView);
    }

    /**
     * Only the exit side is known here; the enter view and its bounds come later through
     * setEnterView.
     */
    public TTransitionBase(int targetViewId, String targetViewTag, View exitingView, ScaleMode scaleMode, boolean shouldUseFlipAnim) {
        this.targetViewId = targetViewId;
        this.targetViewTag = targetViewTag;
        this.exitingView = exitingView;
        exitionViewBoundsInfo = captureViewBoundsInfo(exitingView);
        this.scaleMode = scaleMode;
        this.shouldUseFlipAnim = shouldUseFlipAnim;
    }

    public TTransitionBase(View enterView, View exitingView) {
        this.exitingView = exitingView;
        this.enterView = enterView;
        exitionViewBoundsInfo = captureViewBoundsInfo(exitingView);
        enterViewBoundsInfo = captureViewBoundsInfo(enterView);
        // Pairs built from two views always stretch to fit and never flip.
        scaleMode = ScaleMode.FIT_XY;
        this.shouldUseFlipAnim = false;
    }

    /**
     * Picks how TransitionSnapShotView.onDraw maps the target view into the snapshot's bounds.
     */
    public enum ScaleMode {
        CENTER_NO_SCALE,
        CENTER_SCALE,
        LEFT_NO_SCALE,
        CENTER_SCALE_AROUND_X,
        CENTER_SCALE_AROUND_Y,
        FIT_XY

    }


}
