/*
 * Touches arrive through dispatchTouchEvent, which records whether a finger is down and keeps
 * offsetY as the raw distance from the drag origin. onTouchEvent then checks whether the content
 * sits at an edge, switches the mode and maps offsetY through the rubber-band curve of
 * getOverscrollAmount() onto the translator. The release event leads through setScrollMode() into
 * invokePullRelease(), which hands the current stretch to the Bouncer. Separately,
 * onScrollChanged() keeps a speed estimate, and onOverScrolled() turns it into a bounce once a
 * fling reaches an edge. The translator and the pull listeners are shared with the Bouncer through
 * their setters.
 */
package no.velmetia.overscroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.curtainmenu.FrameRateCounter;
import no.velmetia.overscroll.overscrolltranslator.OffsetChildrenTranslator;
import no.velmetia.overscroll.overscrolltranslator.OverscrollTranslator;

/**
 * The ScrollView sibling of OverscrollListView and OverscrollWebView: stretches when dragged past
 * its top or bottom edge, hands the stretch to an OverscrollTranslator, snaps back on release and
 * bounces when a fling hits an edge.
 */
public class OverscrollScrollView extends ScrollView implements Overscrollable {
    /**
     * Drag stretch limit in dp, multiplied by the display density in init(); 70 dp becomes 140 px
     * at density 2.
     */
    public static final int STANDARD_OVERSCROLL_DRAG_BOUNDS = 70;
    public static final int STANDARD_BOUNCE_BOOUNDS = 250;
    /**
     * Factor of the DecelerateInterpolator behind the stretch curve; higher values make the
     * stretch flatten out sooner.
     */
    public static final float RUBBERBAND_INCREASE_STRENGT_FACTOR = 1.6f;
    private final Bouncer bouncer = new Bouncer();
    private final List<OverscrollWebView.OnPullBeginListener> onPullBeginListeners = new ArrayList<OverscrollWebView.OnPullBeginListener>();
    private MODE scrollMode = MODE.NO_OFFSET;
    private OverscrollTranslator overscrollTranslator;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private Overscrollable.OnPullReleaseListener onPullReleaseListener;
    private Overscrollable.OnTopPullListener onTopPullListener;
    private Overscrollable.OnBottomPullListener onBottomPullListener;
    private float maxBounceBounds;
    private float lastScrollY;
    private float speed;
    private float nextScrollSpeed;
    private boolean isBeeingDragged;
    private ValueAnimator offsetAnimator;
    private float density;
    private float screenHeight;
    private float touchDownY;
    /**
     * Finger distance in raw pixels from touchDownY: positive when dragging down, negative when
     * dragging up.
     */
    private float offsetY;

    public OverscrollScrollView(Context context) {
        super(context);
        init();
    }

    public OverscrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void calculateScrollSpeed() {
        // speed lags one call behind, taking the value measured on the previous call.
        speed = nextScrollSpeed;
        float positionDelta = (lastScrollY - getScrollY()) / density;
        float duration = FrameRateCounter.timeStep();

        float newSpeed = Math.abs(positionDelta / duration);

        // A reading with no movement is stored only when the step exceeds 0.1, so a short step
        // without a scroll change does not reset the speed to 0.
        if (duration > 0.1 || lastScrollY != getScrollY()) {
            nextScrollSpeed = newSpeed / 200;
        }
        lastScrollY = getScrollY();
    }

    private void cancelScrollWhenDragging(MotionEvent event) {
        // Past 4 dp of drag the event becomes ACTION_CANCEL, so ScrollView stops scrolling while
        // the translator moves the content.
        if (Math.abs(offsetY) > 4 * density) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
    }

    private void cancelOverscroll() {
        offsetY = 0;
        overscrollTranslator.cancel(0f, this);
        bouncer.cancelAnim();
        if (null != onBottomPullListener) {
            onBottomPullListener.onPull(0F);
        }
        if (null != onTopPullListener) {
            onTopPullListener.onPull(0F);
        }
    }

    private float getFlingAmount() {
        // Speed is capped at 35, so a bounce never exceeds 35/90 of maxBounceBounds. At density 2
        // that is 500 px * 0.389, about 194 px; a speed of 9 gives 50 px.
        return maxBounceBounds * (Math.min(35, speed) / 90);
    }

    private float getOverscrollAmount() {
        // The animator is used as a lookup: the drag fraction is mapped through its interpolator.
        offsetAnimator.setCurrentPlayTime((long) (Math.abs(offsetY / screenHeight) * 10000));
        // For example, a screen height of 2000 px and an offsetY of 500 give a play time of 2500
        // of 10000 ms, which is fraction 0.25. The interpolator maps this to 1 - 0.75^3.2, about
        // 0.60, so 140 px of bounds yield about 84 px.
        float offset = (Float) offsetAnimator.getAnimatedValue();
        // The sign of offsetY is put back, so bottom pulls yield negative amounts.
        return offsetY < 0 ? -offset : offset;
    }

    private void init() {
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;
        maxBounceBounds = STANDARD_BOUNCE_BOOUNDS * density;
        // This builds offsetAnimator, which getOverscrollAmount() needs, so it must run before any
        // touch is handled.
        setMaxOverscrollBounds(STANDARD_OVERSCROLL_DRAG_BOUNDS * density);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        setOverscrollTranslator(new OffsetChildrenTranslator());
    }

    private void invokePullRelease() {
        float overscrollAmount = getOverscrollAmount();

        // At the top the signed amount is already positive. At the bottom it is negative, so it is
        // negated into the positive magnitude Bouncer expects, while the release listener still
        // gets the signed value.
        if (isScrolledToTop()) {
            bouncer.pullReleaseSnapback(overscrollAmount, this, true);
        } else {
            bouncer.pullReleaseSnapback(-overscrollAmount, this, false);
        }

        if (null != onPullReleaseListener) {
            onPullReleaseListener.onPullRelease(overscrollAmount);
        }
    }

    private void setScrollMode(MODE mode) {
        // Snapback runs only when the mode switches away from NO_OFFSET while no finger is down,
        // i.e. on the release event that still lies past the edge.
        if (mode != scrollMode
                && scrollMode == MODE.NO_OFFSET
                && !isBeeingDragged) {
            invokePullRelease();
        }
        scrollMode = mode;
    }

    public void addOnPullBeginListener(OverscrollWebView.OnPullBeginListener onPullBeginListener) {
        onPullBeginListeners.add(onPullBeginListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isBeeingDragged = true;
            touchDownY = event.getRawY();
            setScrollMode(MODE.NO_OFFSET);
            // A new touch stops any running snapback or bounce, clears the translation and reports
            // 0 to whichever pull listeners are set, so a drag always starts from rest.
            cancelOverscroll();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isBeeingDragged = false;
            // Resetting to NO_OFFSET here lets onTouchEvent, which runs next for the same release
            // event, switch back to an offset mode. That switch triggers the snapback when the
            // finger lifts past an edge.
            setScrollMode(MODE.NO_OFFSET);
        }
        // Raw screen coordinates keep offsetY valid while the translator moves the view itself.
        offsetY = event.getRawY() - touchDownY;
        return super.dispatchTouchEvent(event);
    }

    public boolean isBeeingDragged() {
        return isBeeingDragged;
    }

    private boolean isScrolledToBottom() {
        // The scroll range is the child height minus the inner height. With a 3000 px child in a
        // 1000 px view without padding, the bottom is reached at scrollY 2000; with no child, any
        // scrollY of 0 or more counts as the bottom.
        int range = getChildCount() == 0 ? 0
                : getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom());
        return getScrollY() >= range;
    }

    private boolean isScrolledToTop() {
        return getScrollY() <= 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scrollMode != MODE.NO_OFFSET) {
            overscrollTranslator.draw(canvas);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Bounces start only after a fling reaches an edge, once per fling.
        if (!isBeeingDragged && !bouncer.isBounceInProgess()) {
            if (isScrolledToTop()) {
                bouncer.startBouce(getFlingAmount(), this, true);
            } else if (isScrolledToBottom()) {
                bouncer.startBouce(getFlingAmount(), this, false);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged();
        }
        calculateScrollSpeed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger moving up (offsetY below 0) while at the bottom stretches the bottom edge. This
        // branch sets TOP_OFFSET, and the top-edge branch below sets BOTTOM_OFFSET.
        if (isScrolledToBottom() && offsetY < 0) {
            if (scrollMode == MODE.NO_OFFSET) {
                // The first event at an edge moves the drag origin here, so the stretch starts at
                // zero instead of counting the distance scrolled to reach the edge.
                touchDownY = event.getRawY();
            } else {
                // getOverscrollAmount() is negative here, and the translator and the bottom
                // listener receive it as is.
                overscrollTranslator.translatBottom(getOverscrollAmount(), this);
                if (null != onBottomPullListener) {
                    onBottomPullListener.onPull(getOverscrollAmount());
                }
            }
            // On the first event at the edge this switches out of NO_OFFSET. While the finger is
            // down that only changes the mode, since setScrollMode() starts a snapback only after
            // release.
            setScrollMode(MODE.TOP_OFFSET);
            cancelScrollWhenDragging(event);
        } else if (isScrolledToTop() && offsetY > 0) {
            if (scrollMode == MODE.NO_OFFSET) {
                touchDownY = event.getRawY();
                // Pull-begin listeners are told once per stretch, on the first event at the top
                // edge; bottom pulls do not notify them.
                for (OverscrollWebView.OnPullBeginListener onPullBeginListener : onPullBeginListeners) {
                    onPullBeginListener.onPullBegin(this);
                }
            } else {
                overscrollTranslator.translatTop(getOverscrollAmount(), this);
                if (null != onTopPullListener) {
                    onTopPullListener.onPull(getOverscrollAmount());
                }
            }
            setScrollMode(MODE.BOTTOM_OFFSET);
            cancelScrollWhenDragging(event);
        } else if (scrollMode != MODE.NO_OFFSET) {
            // Leaving the overscroll back into content is passed on as a fresh ACTION_DOWN, so the
            // scroll starts again from this point.
            event.setAction(MotionEvent.ACTION_DOWN);
            cancelOverscroll();
            setScrollMode(MODE.NO_OFFSET);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setMaxBounceBounds(float maxBounceBounds) {
        this.maxBounceBounds = maxBounceBounds;
    }

    @Override
    public void setMaxOverscrollBounds(float maxOverscrollBounds) {
        // Each call replaces the lookup animator. The 10000 ms duration matches the factor in
        // getOverscrollAmount(), so a drag of a whole screen height reaches maxOverscrollBounds.
        offsetAnimator = ValueAnimator.ofFloat(0.0f, maxOverscrollBounds).setDuration(10000);
        offsetAnimator.setInterpolator(new DecelerateInterpolator(RUBBERBAND_INCREASE_STRENGT_FACTOR));
    }

    @Override
    public void setOnBottomPullListener(Overscrollable.OnBottomPullListener onBottomPullListener) {
        this.onBottomPullListener = onBottomPullListener;
        // Also passed on to the Bouncer, so animated frames reach the same listener as drag
        // frames.
        bouncer.setOnBottomPullListener(onBottomPullListener);
    }

    @Override
    public void setOnPullReleaseListener(Overscrollable.OnPullReleaseListener onPullReleaseListener) {
        this.onPullReleaseListener = onPullReleaseListener;
    }

    @Override
    public void setOnTopPullListener(Overscrollable.OnTopPullListener onTopPullListener) {
        this.onTopPullListener = onTopPullListener;
        bouncer.setOnTopPullListener(onTopPullListener);
    }

    public void setOverscrollTranslator(OverscrollTranslator overscrollTranslator) {
        this.overscrollTranslator = overscrollTranslator;
        bouncer.setOverscrollTranslator(overscrollTranslator);
        // onDraw is only called when the translator draws something itself.
        setWillNotDraw(!overscrollTranslator.doesCustomDrawing());
    }

    public void setScrollListener(ViewTreeObserver.OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    enum MODE {
        TOP_OFFSET, NO_OFFSET, BOTTOM_OFFSET
    }
}
