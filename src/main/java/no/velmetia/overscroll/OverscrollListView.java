/*
 * A ListView that lets the user drag past its top or bottom edge and bounces back after a fling
 * that hits an edge. dispatchTouchEvent records the finger's vertical offset from the touch-down
 * point, and onTouchEvent checks whether the list sits at an edge. It feeds that offset through a
 * rubber-band curve into the OverscrollTranslator and the pull listeners. Scroll changes keep a
 * speed estimate, which onOverScrolled turns into a bounce distance for the Bouncer. The scroll
 * mode (edge offset or none) decides whether the translator draws.
 */
package no.velmetia.overscroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.curtainmenu.FrameRateCounter;
import no.velmetia.overscroll.overscrolltranslator.OffsetChildrenTranslator;
import no.velmetia.overscroll.overscrolltranslator.OverscrollTranslator;

public class OverscrollListView extends ListView implements Overscrollable {
    public static final int STANDARD_OVERSCROLL_DRAG_BOUNDS = 70;
    public static final int STANDARD_BOUNCE_BOOUNDS = 250;
    public static final float RUBBERBAND_INCREASE_STRENGT_FACTOR = 1.6f;
    /**
     * Shares the translator and the top and bottom pull listeners with this view, so the setters
     * below update both.
     */
    private final Bouncer bouncer;
    private final List<View> footerViews;
    private MODE scrollMode;
    private OverscrollTranslator overscrollTranslator;
    private Overscrollable.OnPullReleaseListener onPullReleaseListener;
    private Overscrollable.OnTopPullListener onTopPullListener;
    private Overscrollable.OnBottomPullListener onBottomPullListener;
    private BaseAdapter originalAdapter;
    private float maxBounceBounds;
    private View childAtTop;
    private float lastChildTop;
    private long previousEventTime;
    /**
     * Speed from the frame before; calculateScrollSpeed copies nextScrollSpeed here before working
     * out a new one.
     */
    private float speed;
    private float nextScrollSpeed;
    /**
     * True from ACTION_DOWN to ACTION_UP, which stops flings from bouncing while a finger is on
     * the list.
     */
    private boolean isBeeingDragged;
    private ValueAnimator offsetAnimator;
    private float density;
    private float screenHeight;
    private float touchDownY;
    /**
     * Raw-Y distance of the finger from touchDownY; negative when the finger has moved up,
     * positive when it has moved down.
     */
    private float offsetY;

    public OverscrollListView(Context context) {
        super(context);

        // Every constructor sets the same state. init() has to run after bouncer exists, because
        // it hands the translator to it.
        scrollMode = MODE.NO_OFFSET;
        bouncer = new Bouncer();
        previousEventTime = 0;
        speed = 0;
        footerViews = new ArrayList<View>();
        childAtTop = null;
        lastChildTop = 0;
        init();
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollMode = MODE.NO_OFFSET;
        bouncer = new Bouncer();
        previousEventTime = 0;
        speed = 0;
        footerViews = new ArrayList<View>();
        childAtTop = null;
        lastChildTop = 0;
        init();
    }

    public OverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scrollMode = MODE.NO_OFFSET;
        bouncer = new Bouncer();
        previousEventTime = 0;
        speed = 0;
        footerViews = new ArrayList<View>();
        childAtTop = null;
        lastChildTop = 0;
        init();
    }

    /**
     * Tracks the first visible child across scroll callbacks and measures how far it moved, in dp,
     * over FrameRateCounter.timeStep(). For example, a 40 dp move over a step of 0.05 gives 800,
     * stored as 800 / 200 = 4. When a different child becomes first, it only rebases and restarts
     * the step, because the old position cannot be compared.
     */
    private void calculateScrollSpeed() {
        if(getChildCount() != 0) {

            View childWithTopTop = getChildAt(0);
            speed = nextScrollSpeed;

            if (childAtTop != null && childAtTop == childWithTopTop) {
                float positionDelta = (lastChildTop - childAtTop.getTop()) / density;
                float duration = FrameRateCounter.timeStep();

                float newSpeed = positionDelta / duration;
                newSpeed = Math.abs(newSpeed);

                // Short steps count only if the child really moved, so the estimate doesn't fall
                // to zero on calls where nothing moved.
                if (duration > 0.1) {
                    nextScrollSpeed = newSpeed;
                    nextScrollSpeed /= 200;
                } else if (lastChildTop != childAtTop.getTop()) {
                    nextScrollSpeed = newSpeed;
                    nextScrollSpeed /= 200;
                }

                lastChildTop = childAtTop.getTop();
            } else {
                childAtTop = childWithTopTop;
                lastChildTop = childAtTop.getTop();
                FrameRateCounter.timeStep();
            }
        }
    }

    /**
     * Once the pull passes 4 dp (8 px at density 2), the ListView gets a cancel, so it stops
     * scrolling its content while the edge is being stretched.
     */
    private void cancelListViewScrollWhenDragging(MotionEvent event) {
        if (Math.abs(offsetY) > 4 * density) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
    }

    private void cancelOverscroll() {
        offsetY = 0;
        overscrollTranslator.cancel(0f, this);
        cancelPull();
    }

    private void cancelPull() {
        bouncer.cancelAnim();

        if (null != onBottomPullListener) {
            onBottomPullListener.onPull(0F);
        }
        if (null != onTopPullListener) {
            onTopPullListener.onPull(0F);
        }
    }

    /**
     * Caps speed at 35, then scales maxBounceBounds by speed/90. At density 2, a speed of 50
     * clamps to 35 and gives 500 * 35/90 ≈ 194 px.
     */
    private float getFlingAmount() {
        final float slowDownMakeFlingLessJumpy = 35.0f;
        float tmpSpeed = speed;
        if (tmpSpeed > slowDownMakeFlingLessJumpy) {
            tmpSpeed = slowDownMakeFlingLessJumpy;
        }
        float bounceScaleFactor = (tmpSpeed / 90);
        return maxBounceBounds * bounceScaleFactor;
    }

    /**
     * Maps the drag, as a fraction of screen height, to a play time out of the animator's 10000
     * ms, so the result always stays within the max overscroll bounds. For example, -300 px on a
     * 2000 px screen is 0.15. DecelerateInterpolator(1.6) gives 1-(0.85)^3.2 ≈ 0.41, and times 140
     * px that makes about -57 px, with the sign of the drag restored.
     */
    private float getOverscrollAmount() {
        float percentPulled = Math.abs(offsetY / screenHeight);

        // The animator is used as a lookup: the drag fraction is mapped through its interpolator
        offsetAnimator.setCurrentPlayTime((long) (percentPulled * 10000));

        final Float currentOffsetY;
        currentOffsetY = (Float) offsetAnimator.getAnimatedValue();

        if (offsetY < 0) return -currentOffsetY;
        else return currentOffsetY;
    }

    private void init() {
        initDimensions();

        // The platform edge glow is turned off, so the translator is the only overscroll effect
        // shown.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);

        overscrollTranslator = new OffsetChildrenTranslator();

        bouncer.setOverscrollTranslator(overscrollTranslator);

    }

    private void initDimensions() {
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        density = getResources().getDisplayMetrics().density;

        maxBounceBounds = STANDARD_BOUNCE_BOOUNDS * density;
        setMaxOverscrollBounds(STANDARD_OVERSCROLL_DRAG_BOUNDS * density);
    }

    private void invokeBottomOverscroll() {
        float overscrollAmount = getOverscrollAmount();

        overscrollTranslator.translatBottom(overscrollAmount, this);

        if (null != onBottomPullListener) {
            onBottomPullListener.onPull(overscrollAmount);
        }
    }

    /**
     * Top snap-back gets the amount as it is; bottom gets it negated.
     */
    private void invokePullRelease() {
        float overscrollAmount = getOverscrollAmount();

        if (isScrolledToTop()) {
            bouncer.pullReleaseSnapback(overscrollAmount, this, true);
        } else {
            bouncer.pullReleaseSnapback(-overscrollAmount, this, false);
        }

        if (null != onPullReleaseListener) {
            onPullReleaseListener.onPullRelease(overscrollAmount);
        }
    }

    private void invokeTopOverscroll() {
        float overscrollAmount = getOverscrollAmount();
        overscrollTranslator.translatTop(overscrollAmount, this);

        if (null != onTopPullListener) {
            onTopPullListener.onPull(overscrollAmount);
        }

    }

    /**
     * The release snap-back runs only when leaving NO_OFFSET while no finger is down; every other
     * change just stores the mode.
     */
    private void setScrollMode(MODE mode) {

        if (mode != scrollMode
                && scrollMode == MODE.NO_OFFSET
                && !isBeeingDragged) {
            invokePullRelease();
        }

        scrollMode = mode;
    }

    @Override
    public void addFooterView(View v) {
        super.addFooterView(v);
        footerViews.add(v);
    }

    public List<View> getFooterViews() {
        return footerViews;
    }

    public BaseAdapter getOriginalAdapter() {
        return originalAdapter;
    }

    public OverscrollTranslator getOverscrollTranslator() {
        return overscrollTranslator;
    }

    /**
     * Every event updates the drag state before the ListView sees it, so onTouchEvent always reads
     * the current offsetY. With no adapter, events are swallowed and true is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;

        if (getAdapter() != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isBeeingDragged = true;
                touchDownY = event.getRawY();
                // A new touch clears any leftover offset, bounce and listener pull values.
                cancelOverscroll();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isBeeingDragged = false;
                setScrollMode(MODE.NO_OFFSET);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                offsetY = event.getRawY() - touchDownY;

            }

            result = super.dispatchTouchEvent(event);
        }

        return result;
    }

    /**
     * An empty list counts as being at both edges. Otherwise the last adapter item must be visible
     * and its bottom inside the view.
     */
    public boolean isScrolledToBottom() {
        return getChildCount() == 0 ||
                (getLastVisiblePosition() == getAdapter().getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight());
    }

    public boolean isScrolledToTop() {
        return getChildCount() == 0 ||
                (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
    }

    /**
     * The translator draws only while an edge offset is active.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (scrollMode != MODE.NO_OFFSET) {
            overscrollTranslator.draw(canvas);
        }
    }

    /**
     * A fling that reaches an edge without a finger down bounces with a size based on the last
     * scroll speed. When both edges hold, as with an empty list, top is checked first.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                                  boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (!isBeeingDragged && isScrolledToTop()) {
            bouncer.startBouce(getFlingAmount(), this, true);
        } else if (!isBeeingDragged && isScrolledToBottom()) {
            bouncer.startBouce(getFlingAmount(), this, false);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        calculateScrollSpeed();
    }

    /**
     * Three cases: pulling up at the bottom, pulling down at the top, or neither. The first event
     * in an edge case only moves touchDownY to the current finger position, so the stretch is
     * measured from where the edge was reached and doesn't jump.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        if (getAdapter() == null) {

        } else if (isScrolledToBottom()
                && offsetY < 0) {

            if (scrollMode == MODE.NO_OFFSET) {
                touchDownY = event.getRawY();
            } else {
                invokeBottomOverscroll();
            }

            setScrollMode(MODE.TOP_OFFSET);
            cancelListViewScrollWhenDragging(event);

            result = super.onTouchEvent(event);

        } else if (isScrolledToTop()
                && offsetY > 0) {

            if (scrollMode == MODE.NO_OFFSET) {
                touchDownY = event.getRawY();
            } else {
                invokeTopOverscroll();
            }

            setScrollMode(MODE.BOTTOM_OFFSET);
            cancelListViewScrollWhenDragging(event);

            result = super.onTouchEvent(event);

        } else {
            // Leaving an edge: the event is rewritten to ACTION_DOWN, so the ListView starts a new
            // gesture here instead of jumping by the distance it missed.
            if (scrollMode != MODE.NO_OFFSET) {
                event.setAction(MotionEvent.ACTION_DOWN);
                cancelOverscroll();
            }

            setScrollMode(MODE.NO_OFFSET);

            result = super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The cast requires the adapter to be a BaseAdapter, and getOriginalAdapter returns it.
        originalAdapter = (BaseAdapter) adapter;
        super.setAdapter(adapter);
    }

    @Override
    public void setMaxBounceBounds(float maxBounceBounds) {
        this.maxBounceBounds = maxBounceBounds;
    }

    /**
     * The 10000 ms duration has to match the factor in getOverscrollAmount, because play time
     * stands for the drag fraction.
     */
    @Override
    public void setMaxOverscrollBounds(float maxOverscrollBounds) {
        offsetAnimator = ValueAnimator.ofFloat(0.0f, maxOverscrollBounds).setDuration(10000);
        offsetAnimator.setInterpolator(new DecelerateInterpolator(RUBBERBAND_INCREASE_STRENGT_FACTOR));
    }

    @Override
    public void setOnBottomPullListener(Overscrollable.OnBottomPullListener onBottomPullListener) {
        this.onBottomPullListener = onBottomPullListener;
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

        // With a translator that does no custom drawing, onDraw is skipped entirely.
        setWillNotDraw(!overscrollTranslator.doesCustomDrawing());
    }

    enum MODE {
        TOP_OFFSET, NO_OFFSET, BOTTOM_OFFSET
    }
}
