/*
 * A WebView that turns drags past the top or bottom of its page into an eased overscroll offset,
 * passes it to a pluggable OverscrollTranslator, and uses a Bouncer for release and fling bounces.
 * dispatchTouchEvent sets each gesture's baseline and finger offset before the WebView's own
 * dispatch runs. onTouchEvent then decides, per event, whether the WebView scrolls normally or the
 * view is in an edge-offset mode. The offset is eased through a ValueAnimator used as a lookup
 * curve and reported to pull listeners, and setScrollMode turns some mode changes into release
 * notifications and a snapback. Scroll changes sample a speed that onOverScrolled turns into a
 * bounce size when the content hits an edge outside a drag.
 */
package no.velmetia.overscroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.curtainmenu.FrameRateCounter;
import no.velmetia.overscroll.overscrolltranslator.OverscrollTranslator;
import no.velmetia.overscroll.overscrolltranslator.WebViewFlipXTranslator;

public class OverscrollWebView extends WebView {

    /**
     * In dp; initDimensions scales it by density, so at density 2 the eased drag offset tops out
     * at 80 px.
     */
    public final static int STANDARD_OVERSCROLL_DRAG_BOUNDS = 40;

    /**
     * In dp; scaled by density into maxBounceBounds, of which a fling bounce uses at most 35/90.
     */
    public final static int STANDARD_BOUNCE_BOOUNDS = 200;

    /**
     * Factor for the DecelerateInterpolator on the offset curve, which yields 1 - (1 - f)^3.2 for
     * a drag fraction f.
     */
    public final static float RUBBERBAND_INCREASE_STRENGT_FACTOR = 1.6f;


    public  interface OnPullReleaseListener{
        public void onPullRelease(float offset, View v);
    }




    public  interface OnPullBeginListener{
        public void onPullBegin(View v);
    }

    public  interface OnScrollListener{
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }






    /**
     * A bottom pull sets TOP_OFFSET and a top pull sets BOTTOM_OFFSET. Outside NO_OFFSET, events
     * reach the WebView only through cancelScrollWhenDragging, and onDraw calls the translator.
     */
    enum MODE {
        TOP_OFFSET, NO_OFFSET, BOTTOM_OFFSET;
    }


    /**
     * Raw screen Y that offsetY is measured from. It is reset on touch down and again when a drag
     * first reaches an edge, so the offset starts at zero there.
     */
    private float touchDownY;

    private MODE scrollMode = MODE.NO_OFFSET;

    /**
     * Finger displacement from touchDownY in raw pixels; a negative value means the finger moved
     * up.
     */
    private float offsetY;


    /**
     * Never started; getOverscrollAmount seeks it and reads its eased value.
     */
    private ValueAnimator offsetAnimator;


    private float screenHeight;
    private float maxOverscrollBounds;


    private OverscrollTranslator overscrollTranslator;

    private final Bouncer bouncer = new Bouncer();


    private Overscrollable.OnTopPullListener onTopPullListener;
    private Overscrollable.OnBottomPullListener onBottomPullListener;
    private OnScrollListener onScrollListener;
    private OnTouchListener onSilenTouchListener;





    /**
     * Duplicates are kept, so a listener added twice is called twice per release.
     */
    private List<OnPullReleaseListener> onPullReleaseListeners = new ArrayList<OnPullReleaseListener>();


    /**
     * True from a down event until the next up or cancel.
     */
    private boolean isBeeingDragged;


    private float lastScrollY = 0;

    private float maxBounceBounds;

    /**
     * Latest speed sample; speed holds the one before it, so getFlingAmount reads a value one
     * scroll change old.
     */
    private float nextScrollSpeed;

    private float speed = 0;

    private float density;

    /**
     * Pointer count of the previous dispatched event, used to spot a drop from two pointers to
     * one.
     */
    int pointercoint =1;


    private List<OnPullBeginListener> onPullBeginListeners  = new ArrayList<OverscrollWebView.OnPullBeginListener>();


    public OverscrollWebView(Context context) {
        super(context);
        init();
    }

    public OverscrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverscrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void calculateScrollSpeed(){
        speed = nextScrollSpeed;
        // Scroll distance since the previous call, converted to dp by dividing by density.
        float yDistance = ((lastScrollY - getScrollY()) / density);
        float time = FrameRateCounter.timeStep();

        float newScrollSpeed = yDistance / time;
        newScrollSpeed = Math.abs(newScrollSpeed);

        // A long step keeps the raw speed. A short step counts only if the scroll actually moved,
        // and is then divided by 200. Otherwise the previous sample stays.
        if(time > .1){


            nextScrollSpeed = newScrollSpeed;
        }
        else if(lastScrollY != getScrollY()){
            nextScrollSpeed = newScrollSpeed;
            nextScrollSpeed /= 200;
        }
        lastScrollY = getScrollY();
    }

    /**
     * Stops any running bounce and reports a zero pull to both edge listeners.
     */
    private void cancelPull() {
        bouncer.cancelAnim();
        if (onBottomPullListener != null){
            onBottomPullListener.onPull(0);
        }
        if (onTopPullListener != null){
            onTopPullListener.onPull(0);
        }
    }

    private void cancelScrollWhenDragging(final MotionEvent event) {
        // The threshold is 4 dp, for example 8 px at density 2. Past it, the WebView gets a cancel
        // and stops its own scroll, while smaller offsets pass through unchanged.
        if (Math.abs(offsetY) > 4*density) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.onTouchEvent(event);
    }


    private float getFlingAmount() {
        // Speed is capped at 35, so at most 35/90 of maxBounceBounds is used. At density 2 (400
        // px), a speed of 18 gives 0.2 × 400 = 80 px.
        float uwrappedPercent = Math.min(35, speed) / 90;
        return maxBounceBounds * uwrappedPercent;
    }

    private float getOverscrollAmount() {
        float percentPulled = Math.abs((offsetY) / screenHeight);
        // The 10000 ms play time maps the screen fraction to the curve. With screenHeight 1920 and
        // offsetY -480, the fraction is 0.25, the play time 2500 and the curve value 1 - 0.75^3.2
        // ≈ 0.60. With 80 px bounds that gives about 48 px, returned as -48.
        offsetAnimator.setCurrentPlayTime((long)(percentPulled*10000));
        float offset = (Float) offsetAnimator.getAnimatedValue();
        return offsetY < 0 ? -offset : offset;
    }

    private void init() {
        initDimensions();
        // Platform overscroll effects and the scrollbar are switched off; the edge feedback comes
        // from the translator.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        // Assigned directly rather than through setOverscrollTranslator, so setWillNotDraw is not
        // changed here.
        overscrollTranslator = new WebViewFlipXTranslator();
        bouncer.setOverscrollTranslator(overscrollTranslator);
    }

    private void initDimensions() {
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density =  getResources().getDisplayMetrics().density;
        maxBounceBounds = STANDARD_BOUNCE_BOOUNDS*density;
        // Builds offsetAnimator, which getOverscrollAmount needs before any drag reaches an edge.
        setMaxOverscrollBounds(STANDARD_OVERSCROLL_DRAG_BOUNDS*density);
    }


    private void invokeBottomOverscroll() {

        float overscrollAmount = getOverscrollAmount();

        overscrollTranslator.translatBottom(overscrollAmount, this);

        if (onBottomPullListener != null){
            // The bottom listener receives the raw finger offset, while the top listener receives
            // the eased amount.
            onBottomPullListener.onPull(offsetY);
        }

    }

    private void invokeOnpullBeginListener() {
        for (OnPullBeginListener onPullBeginListener  : onPullBeginListeners) {
            onPullBeginListener.onPullBegin(this);
        }
    }

    private void invokePullRelease() {
        float overscrollAmount = getOverscrollAmount();
        for (OnPullReleaseListener onPullReleaseListener : onPullReleaseListeners) {
            onPullReleaseListener.onPullRelease(overscrollAmount,this);
        }

        // The eased amount keeps its sign at the top and is negated elsewhere before the snapback
        // starts.
        if (isScrolledToTop()) {
            bouncer.pullReleaseSnapback(overscrollAmount, this, true);
        } else {
            bouncer.pullReleaseSnapback(-overscrollAmount, this, false);
        }
    }

    private void invokeTopOverscroll() {
        float overscrollAmount = getOverscrollAmount();

        overscrollTranslator.translatTop(overscrollAmount, this);

        if (onTopPullListener != null){
            onTopPullListener.onPull(overscrollAmount);
        }

    }

    private void setScrollMode(final MODE mode) {
        // Pull release fires only when the mode leaves NO_OFFSET while no drag is in progress. A
        // change back to NO_OFFSET just stores the mode.
        if (mode != scrollMode) {
            if (scrollMode == MODE.NO_OFFSET && !isBeeingDragged) {
                invokePullRelease();
            }
        }
        scrollMode = mode;

    }



    public void addOnPullBeginListener(OnPullBeginListener onPullBeginListener){
        onPullBeginListeners.add(onPullBeginListener);
    }

    public void addOnPullReleaseListener(final OnPullReleaseListener onPullReleaseListener) {
        onPullReleaseListeners.add(onPullReleaseListener);
    }

    public void cancelOverscroll() {
        // Zeroes the offset, resets the translator and stops bounces, so the next drag starts from
        // a neutral view.
        offsetY = 0;
        overscrollTranslator.cancel(0, this);
        cancelPull();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {

        // Going back from two pointers to one is treated as a new touch down.
        if(pointercoint == 2 && event.getPointerCount() == 1){
            event.setAction(MotionEvent.ACTION_DOWN);
        }
        pointercoint = event.getPointerCount();



        // A down, including one rewritten from a pointer drop, clears any leftover overscroll
        // before the new gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isBeeingDragged =true;
            touchDownY = event.getRawY();
            setScrollMode(MODE.NO_OFFSET);
            cancelOverscroll();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isBeeingDragged =false;
            setScrollMode(MODE.NO_OFFSET);
        }



        // Computed after the down handling, so a down always yields a zero offset.
        offsetY = event.getRawY()-touchDownY;
        super.dispatchTouchEvent(event);

        // Every event is reported as consumed, whatever the WebView did with it.
        return true;
    }

    public float getMaxOverscrollBounds() {
        return maxOverscrollBounds;
    }

    public OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public OnTouchListener getOnSilenTouchListener() {
        return onSilenTouchListener;
    }

    public OverscrollTranslator getOverscrollTranslator() {
        return overscrollTranslator;
    }

    public float getWebViewMaxScrollY() {
        // Content height scaled to view pixels minus the view height. For example, content 3000 at
        // scale 1.5 in a 1000 px view gives 3500.
        return getContentHeight()*getScale() - getHeight();
    }

    public boolean isBeeingDragged() {
        return isBeeingDragged;
    }

    public boolean isScrolledToBottom() {
        return getWebViewMaxScrollY() <= Math.abs(getScrollY());
    }

    public boolean isScrolledToTop() {
        return getScrollY() == 0;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Translator drawing happens only while an edge offset is active.
        if (scrollMode != MODE.NO_OFFSET) {
            overscrollTranslator.draw(canvas);
        }
    }



    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);


        // A bounce starts only for scrolling that is not a drag, such as a fling reaching an edge,
        // and not while another bounce runs.
        if (!isBeeingDragged && isScrolledToTop() && !bouncer.isBounceInProgess()) {
            bouncer.startBouce(getFlingAmount(), this, true);
        } else if (!isBeeingDragged && isScrolledToBottom() && !bouncer.isBounceInProgess()) {
            bouncer.startBouce(getFlingAmount(), this, false);
        }


    }

    @Override
    protected void onScrollChanged(final int l, int t, final int oldl, int oldt) {

        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }

        super.onScrollChanged(l, t, oldl, oldt);

        // Sampled after every scroll change so that a fling reaching an edge has a recent speed.
        calculateScrollSpeed();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // When the silent listener claims the event, the WebView gets a cancel, but the edge
        // handling below still runs.
        if (onSilenTouchListener != null && onSilenTouchListener.onTouch(this, event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(event);
        }

        if (scrollMode == MODE.NO_OFFSET) {
            super.onTouchEvent(event);
        }

        // At the bottom with the finger moving up: the first such event re-bases touchDownY, and
        // later ones drive the bottom translation.
        if (isScrolledToBottom() && offsetY < 0) {

            if (scrollMode == MODE.NO_OFFSET) {
                touchDownY = event.getRawY();
            } else {
                invokeBottomOverscroll();
            }

            setScrollMode(MODE.TOP_OFFSET);
            cancelScrollWhenDragging(event);

        } else if (isScrolledToTop() && offsetY > 0) {

            // At the top with the finger moving down: the first such event re-bases and notifies
            // pull-begin listeners, and later ones drive the top translation.
            if(scrollMode == MODE.NO_OFFSET){
                touchDownY = event.getRawY();
                invokeOnpullBeginListener();
            }
            else{
                invokeTopOverscroll();
            }

            setScrollMode(MODE.BOTTOM_OFFSET);
            cancelScrollWhenDragging(event);

        } else {

            // Leaving an edge mode in the middle of a gesture resets the overscroll.
            if (scrollMode != MODE.NO_OFFSET) {
                event.setAction(MotionEvent.ACTION_DOWN);
                cancelOverscroll();
            }

            setScrollMode(MODE.NO_OFFSET);

        }

        return true;

    }

    public void setMaxBounceBounds(final float maxBounceBounds) {
        this.maxBounceBounds = maxBounceBounds;
    }

    public void setMaxOverscrollBounds(final float maxOverscrollBounds) {
        // The duration of 10000 ms matches the play-time scaling in getOverscrollAmount, and the
        // end value is the largest eased offset.
        offsetAnimator = ValueAnimator.ofFloat(0, maxOverscrollBounds).setDuration(10000);
        offsetAnimator.setInterpolator(new DecelerateInterpolator(RUBBERBAND_INCREASE_STRENGT_FACTOR));
        this.maxOverscrollBounds = maxOverscrollBounds;
    }

    public void setOnBottomPullListener(final Overscrollable.OnBottomPullListener onBottomPullListener) {
        this.onBottomPullListener = onBottomPullListener;
        bouncer.setOnBottomPullListener(onBottomPullListener);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setOnSilenTouchListener(final OnTouchListener onSilenTouchListener) {
        this.onSilenTouchListener = onSilenTouchListener;
    }

    public void setOnSnapBackFinishedListener(final Bouncer.OnSnapBackFinishedListener onSnapBackFinishedListener) {
        bouncer.setOnSnapBackFinishedListener(onSnapBackFinishedListener);
    }

    public void setOnTopPullListener(final Overscrollable.OnTopPullListener onTopPullListener) {
        this.onTopPullListener = onTopPullListener;
        bouncer.setOnTopPullListener(onTopPullListener);
    }

    public void setOverscrollTranslator(final OverscrollTranslator overscrollTranslator) {
        this.overscrollTranslator = overscrollTranslator;
        bouncer.setOverscrollTranslator(overscrollTranslator);
        // A translator without custom drawing lets the view skip onDraw.
        setWillNotDraw(!overscrollTranslator.doesCustomDrawing());
    }
}
