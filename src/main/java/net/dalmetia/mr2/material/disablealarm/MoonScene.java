/*
 * A full-screen custom View that draws a night sky, a moon hooked by two creatures' lines, and a
 * snooze label, and turns a vertical drag on the moon into a snooze or turn-off choice. onLayout
 * decodes every bitmap and builds the scene objects. onTouchEvent turns finger movement into moon
 * translation, which moves the hook points and the two externally supplied snooze and turn-off
 * label views on each frame. The pull state crosses a threshold of half the moon height and
 * animates the label offsets. On release the view either springs back through setter-named
 * properties, or runs the snooze or turn-off exit animation. The exit animations pan a camera
 * offset and set isExited so later touches are ignored.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.animation.ReboundObjectAnimator;
import net.dalmetia.mr2.material.disablealarm.circular.RegCircle;
import net.dalmetia.mr2.material.headergraphics.Renderable;

import no.velmetia.transition.interpolator.QuintInOut;
import no.velmetia.transition.interpolator.QuintOut;

@SuppressWarnings("unused")
public class MoonScene  extends View{
    /**
     * Set only by doCircularOut and cleared by hideView; while non-null, onDraw paints it on top
     * of everything else in the scene.
     */
    private RegCircle mask;
    /**
     * Supplied from outside through setTurnOffView; onDraw repositions it on each frame to sit
     * just under the moon, so it must be set before the first draw outside edit mode.
     */
    private View turnOffView;

    /**
     * Vertical canvas shift applied at the start of onDraw; positive values push the scene down to
     * reveal what lies above it, and negative values reveal what lies below.
     */
    float cameraYCoord = 0;
    /**
     * Set by both exit animations; once true, onTouchEvent returns false for every event.
     */
    boolean isExited = false;
    private Sky skyLeft;
    private Sky skyRight;
    private CreatureLeft creatureLeft;
    private CreatureRight creatureRight;
    /**
     * Its translation is driven by the finger: moveMoon writes translationX as twice the
     * horizontal drag and translationY as the vertical drag.
     */
    private Renderable moon;
    /**
     * Placed one view height above the top edge, so it only comes into view when goToSnooze pans
     * the camera down by 1.5 heights.
     */
    private Renderable remindMeLater;
    private View snoozeView;

    /**
     * Position of the last ACTION_DOWN, which serves as the origin for the drag deltas.
     */
    float touchDownX;
    float touchDownY;
    /**
     * Drag deltas stored as down minus current, so a finger moving downward gives a negative
     * touchMoveY and a positive moon translationY.
     */
    float touchMoveX;
    float touchMoveY;

    /**
     * Keeps onDraw asking for another frame so that animated fields which do not invalidate on
     * their own still get painted; Sky.fadeInDaySky clears it when its fade ends.
     */
    private boolean invalidate = true;
    private boolean supportsSnooze = true;
    /**
     * True between ACTION_DOWN and ACTION_UP; while set, setTouchMoveX and setTouchMoveY ignore
     * values, so a running spring-back cannot override the finger.
     */
    boolean isBeeingTouched;

    OnAlarmInteractionListener onAlarmInteractionListener;

    /**
     * Counts down by one on each release in the turn-off zone; when isFlic is set, the alarm turns
     * off only once this reaches zero, which is the sixth release from a starting value of 6.
     */
    int flicCounter = 6;
    private boolean isFlic = false;

    /**
     * Which zone the moon is in, set by checkForPullStateChange: DISABLE below half the moon
     * height, SNOOZE above it, and NONE in between.
     */
    enum PullState{
        SNOOZE,
        NONE,
        DISABLE
    }

    private PullState pullState = PullState.NONE;

    public MoonScene(Context context) {
        super(context);
        init();
    }

    public MoonScene(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoonScene(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Slides both skies from offset positions back to rest over different durations (3 to 6 s) so
     * that they settle at different times. Uses int division on the view size, so it needs the
     * size from layout: with a height of 1920, both skies start 192 px lower.
     */
    private void animateSkies(){
        ObjectAnimator skyLyAnimator = ObjectAnimator.ofFloat(skyLeft, "translationY", getHeight()/10, 0)
                .setDuration(3000);
        skyLyAnimator.setInterpolator(new QuintOut());
        skyLyAnimator.start();

        ObjectAnimator skyRyAnimator = ObjectAnimator.ofFloat(skyRight, "translationY", getHeight()/10, 0)
                .setDuration(4000);
        skyRyAnimator.setInterpolator(new QuintOut());
        skyRyAnimator.start();

        ObjectAnimator skyLxAnimator = ObjectAnimator.ofFloat(skyLeft, "translationX", -getWidth()/4, 0)
                .setDuration(5000);
        skyLxAnimator.setInterpolator(new QuintOut());
        skyLxAnimator.start();

        ObjectAnimator skyRxAnimator = ObjectAnimator.ofFloat(skyRight, "translationX", getWidth()/2, 0)
                .setDuration(6000);
        skyRxAnimator.setInterpolator(new QuintOut());
        skyRxAnimator.start();
    }

    private void init() {

    }




    /**
     * Compares the moon's vertical offset with half the bitmap height, using int division. With a
     * 200 px moon, a translationY of 101 selects DISABLE and -101 selects SNOOZE. The transition
     * methods run only when the state actually changes, so repeated move events do not restart the
     * 200 ms animations.
     */
    private void checkForPullStateChange() {
        if(moon.translationY > moon.bitmap.getHeight()/2){
            if(pullState != PullState.DISABLE){
                goToDisableState();
            }
        }else if (moon.translationY < -moon.bitmap.getHeight()/2){
            if(pullState != PullState.SNOOZE){
                goToSnoozeState();
            }
        }else if(pullState != PullState.NONE){
            goToNoneState();
        }
    }

    /**
     * Raises the turn-off label by 0.8 moon widths and shifts it right by half its own width,
     * while shrinking the snooze label to nothing. The string property names resolve to the public
     * setDisableOffsetY and setDisableOffsetX setters.
     */
    private void goToDisableState(){
        pullState = PullState.DISABLE;
        ObjectAnimator.ofFloat(this, "DisableOffsetY", disableOffsetY, -moon.bitmap.getWidth()*0.8f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(this, "DisableOffsetX", disableOffsetX, turnOffView.getWidth()/2)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(snoozeView, SCALE_Y, snoozeView.getScaleY(), 0.0f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(snoozeView, SCALE_X, snoozeView.getScaleX(), 0.0f)
                .setDuration(200).start();
    }

    /**
     * Returns both labels to full scale and every offset to zero, undoing either of the other two
     * states from whatever values they currently hold.
     */
    private void goToNoneState(){
        pullState = PullState.NONE;
        ObjectAnimator.ofFloat(snoozeView, SCALE_Y, snoozeView.getScaleY(), 1.0f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(snoozeView, SCALE_X, snoozeView.getScaleX(), 1.0f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(turnOffView, SCALE_Y, turnOffView.getScaleY(), 1.0f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(turnOffView, SCALE_X, turnOffView.getScaleX(), 1.0f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(this, "DisableOffsetY", disableOffsetY, 0)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(this, "SnoozeOffsetY", snoozeOffsetY, 0)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(this, "DisableOffsetX", disableOffsetX, 0)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(this, "SnoozeOffsetX", snoozeOffsetX, 0)
                .setDuration(200).start();

    }

    /**
     * Mirrors goToDisableState: lowers the snooze label by 0.8 moon widths and shifts it by half
     * its width, while shrinking the turn-off label.
     */
    private void goToSnoozeState(){
        pullState = PullState.SNOOZE;
        ObjectAnimator.ofFloat(this, "SnoozeOffsetY", snoozeOffsetY, moon.bitmap.getWidth()*0.8f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(this, "SnoozeOffsetX", snoozeOffsetX, snoozeView.getWidth()/2)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(turnOffView, SCALE_Y, turnOffView.getScaleY(), 0.0f)
                .setDuration(200).start();
        ObjectAnimator.ofFloat(turnOffView, SCALE_X, turnOffView.getScaleX(), 0.0f)
                .setDuration(200).start();


    }


    /**
     * Springs the drag deltas back to zero through setTouchMoveX and setTouchMoveY, which
     * ObjectAnimator-style property names require to stay public. Both spring animators use a
     * friction of 7.0.
     */
    private void snapBackToCenter() {
        ReboundObjectAnimator moonAnimatorX = ReboundObjectAnimator.ofFloat(this, "TouchMoveX", touchMoveX, 0);
        ReboundObjectAnimator moonAnimatorY = ReboundObjectAnimator.ofFloat(this, "TouchMoveY", touchMoveY, 0);
        // Only the Y animator listens for updates, and each of its frames reapplies both deltas,
        // so the X value written by the other animator is picked up here too. It also re-checks
        // the pull state, so the labels return to NONE as the moon passes back through the middle.
        moonAnimatorY.addUpdateListener(new ReboundObjectAnimator.ReboundUpdateListener() {
            @Override
            public void onAnimationUpdate(float value) {
                moveMoon();
                checkForPullStateChange();
            }
        });
        moonAnimatorX.setFriction(7.0);
        moonAnimatorY.setFriction(7.0);
        moonAnimatorX.start();
        moonAnimatorY.start();
    }

    /**
     * The null check on skyLeft skips the first layout, when nothing has been decoded yet. After
     * this call every scene bitmap is recycled, so drawing must not happen until onLayout has
     * decoded them again.
     */
    public void destroyBitmaps() {
        if(skyLeft != null && skyLeft.bitmap != null) {
            skyLeft.bitmap.recycle();
            skyLeft.daySky.recycle();
            skyRight.bitmap.recycle();
            skyRight.daySky.recycle();
            moon.bitmap.recycle();
            remindMeLater.bitmap.recycle();
            creatureRight.bitmap.recycle();
            creatureLeft.bitmap.recycle();
        }
    }

    /**
     * Builds the circle at the view's center in black and stores it in mask, so onDraw paints it
     * over the scene; the given listener is handed to the circle.
     */
    public void doCircularOut(AnimatorListenerAdapter listenerAdapter) {
        mask = new RegCircle(getWidth()/2, getHeight()/2, 0, Color.BLACK)
                .addEnListener(listenerAdapter)
                .animateIn(500, 0, new AccelerateInterpolator(), 1.2f * getHeight());
    }

    public float getDisableOffsetX() {
        return disableOffsetX;
    }

    public float getDisableOffsetY() {
        return disableOffsetY;
    }

    public OnAlarmInteractionListener getOnAlarmInteractionListener() {
        return onAlarmInteractionListener;
    }

    public float getSnoozeOffsetX() {
        return snoozeOffsetX;
    }

    public float getSnoozeOffsetY() {
        return snoozeOffsetY;
    }

    public View getSnoozeView() {
        return snoozeView;
    }

    public View getTurnOffView() {
        return turnOffView;
    }

    /**
     * Dropping the mask means a later redraw would show the scene again without the circle
     * overlay.
     */
    public void hideView() {
        mask = null;
        setVisibility(INVISIBLE);
    }

    /**
     * Sets each line's lower end to the hook's rest point plus the moon's offset, where hookX and
     * hookY were left by swingInRod. Half of translationX is used, which equals the raw horizontal
     * finger movement because moveMoon doubles it.
     */
    protected void hookRubberLine() {
        creatureRight.
            rubberLine.setBottomStuckPoint(
                new PointF(
                    creatureRight.hookX + moon.translationX / 2,
                    creatureRight.hookY + moon.translationY
                )
            );
        creatureLeft.
                rubberLine.setBottomStuckPoint(
                    new PointF(
                        creatureLeft.hookX  + moon.translationX / 2,
                        creatureLeft.hookY + moon.translationY
                    )
                );
    }


    /**
     * Sign flip because the deltas are down minus current. For example, a touch-down at y=500 and
     * a move to y=650 give touchMoveY=-150 and translationY=150, which pulls the moon down toward
     * the turn-off zone.
     */
    protected void moveMoon(){
        moon.setTranslationX(-touchMoveX * 2);
        moon.setTranslationY(-touchMoveY);
        hookRubberLine();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Applied before any drawing so that the camera pan in the exit animations moves every
        // layer together.
        canvas.translate(0, cameraYCoord);
        skyLeft.draw(canvas);
        skyRight.draw(canvas);
        moon.draw(canvas);
        creatureRight.draw(canvas);
        creatureLeft.draw(canvas);
        remindMeLater.draw(canvas);

        // Requests the next frame from inside onDraw, creating a redraw loop that runs until the
        // invalidate flag is cleared.
        if(invalidate) invalidate();
        // The label views are attached only at runtime, so edit-mode rendering skips this step.
        // Otherwise each label is kept glued to the moon: the snooze label ends at the moon's top
        // and the turn-off label starts at its bottom, each adjusted by its animated offset.
        if(!isInEditMode()) {
            snoozeView.setY(moon.y + moon.translationY - snoozeView.getHeight() + snoozeOffsetY);
            snoozeView.setTranslationX(moon.translationX / 2 + snoozeOffsetX);
            turnOffView.setY(moon.y + moon.translationY + moon.bitmap.getHeight() + disableOffsetY);
            turnOffView.setTranslationX(moon.translationX / 2 + disableOffsetX);
        }


        // Drawn last so the growing circle covers the whole scene.
        if (mask != null) {
            mask.draw(canvas);
        }
    }




    /**
     * Rebuilds the whole scene on every layout pass, because positions, sky slide distances and
     * line lengths all come from the current width and height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Frees the previous pass's bitmaps before decoding new ones, so that repeated layouts do
        // not accumulate bitmaps.
        destroyBitmaps();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disables density scaling so that bitmaps are decoded at their stored pixel size, and all
        // the fractional offsets below are based on those sizes.
        options.inScaled = false;

        skyLeft = new Sky(
                BitmapFactory.decodeResource(getResources(), R.drawable.sky_1, options),
                BitmapFactory.decodeResource(getResources(), R.drawable.sky_1_day, options),
                0, 0.8f * getHeight(), 0, 0
        );

        skyRight = new Sky(
                BitmapFactory.decodeResource(getResources(), R.drawable.sky_2, options),
                BitmapFactory.decodeResource(getResources(), R.drawable.sky_2_day, options),
                0.65f * getWidth(), 0.78f * getHeight(), 0, 0
        );

        // Started only after both skies exist, because the animators target those objects.
        animateSkies();

        Bitmap moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon, options);
        // Centers the moon horizontally and places its top at 45% of the view height.
        moon = new Renderable(moonBitmap, getWidth() / 2 - moonBitmap.getWidth() / 2, getHeight() * 0.45f, 0f, 0f);

        creatureRight = new CreatureRight(
                BitmapFactory.decodeResource(getResources(), R.drawable.creature_right, options),
                BitmapFactory.decodeResource(getResources(), R.drawable.hook, options),
                getWidth() / 2, getHeight() * 0.02f,
                0, 0
        );

        creatureLeft = new CreatureLeft(
                BitmapFactory.decodeResource(getResources(), R.drawable.creature_left, options),
                BitmapFactory.decodeResource(getResources(), R.drawable.hook_inverted, options),
                getWidth() * 0.18f, getHeight() * 0.07f,
                0, 0
        );


        // The creatures are built after the moon because swingInRod aims their hooks at the moon's
        // position; different durations make the two hooks land at different times.
        creatureRight.swingInRod(moon, 1000);
        creatureLeft.swingInRod(moon, 700);

        // x 0, y one full height above the view, so only the snooze camera pan brings this bitmap
        // into sight.
        remindMeLater = new Renderable(
                BitmapFactory.decodeResource(getResources(), R.drawable.remod_me_later, options),
               0, -1f * getHeight(), 0f, 0f
        );
    }

    /**
     * Touches are ignored once an exit animation has started. Returning true for everything else
     * keeps this view receiving the rest of the gesture.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(isExited){
            return false;
        }
        if(event.getAction() == MotionEvent.ACTION_DOWN){

            touchDownX = event.getX();
            touchDownY = event.getY();
            isBeeingTouched = true;
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE){
            // Each move event recomputes the deltas from the fixed down point rather than
            // accumulating them.
            touchMoveX = touchDownX-event.getX();
            touchMoveY = touchDownY-event.getY();
            moveMoon();
            checkForPullStateChange();
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {

            // The release zones use the same half-height threshold as checkForPullStateChange, so
            // the zone shown while dragging matches the action taken on release.
            if (moon.translationY > moon.bitmap.getHeight()/2) {
                flicCounter--;
                // Once isFlic becomes false it stays false until setIsFlic is called again. When
                // isFlic starts false, the first release in this zone still decrements the counter
                // and goes straight to the listener.
                isFlic = isFlic && flicCounter > 0;
                if(isFlic){
                    snapBackToCenter();
                    if(flicCounter==1){
                        Toast.makeText(getContext(), "Turn off with Flic-Button or do this "+flicCounter+" more time.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Turn off with Flic-Button or do this "+flicCounter+" more times.", Toast.LENGTH_SHORT).show();
                    }
                }
                // When the alarm turns off, the view does not snap the moon back, so the moon
                // stays where the finger left it; the listener is only notified.
                if (onAlarmInteractionListener != null && !isFlic) {
                    onAlarmInteractionListener.onAlarmTurnedOff();

                }
            } else if (moon.translationY < -moon.bitmap.getHeight()/2) {
                // If snooze is disabled, an upward pull past the threshold only springs back, even
                // though the pull state has already shrunk the turn-off label during the drag.
                if(supportsSnooze){
                    goToSnooze();
                }else{
                    snapBackToCenter();
                }
            } else {
                snapBackToCenter();
            }

            // Cleared after the spring-back has started, but before the rebound frames arrive, so
            // the setters accept the animated values.
            isBeeingTouched = false;

        }

        return true;
    }

    /**
     * The listener is notified before any animation starts. Both lines are broken, and the moon
     * flies 1.8 view heights upward over 700 ms while hookRubberLine keeps the line ends following
     * it.
     */
    private void goToSnooze() {
        if(onAlarmInteractionListener != null){
            onAlarmInteractionListener.onSnooze();
        }

        creatureLeft.rubberLine.breakLine();
        creatureRight.rubberLine.breakLine();

        ObjectAnimator animator =  ObjectAnimator.ofFloat(
                moon,
                "translationY", moon.getTranslationY(), -getHeight()*1.8f);
        animator.setDuration(700);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                hookRubberLine();
            }
        });
        animator.start();

        // Set right after the exit animation starts, so touches that arrive during the flight are
        // rejected.
        isExited = true;

        // A positive pan of 1.5 heights moves the content down and brings the remind-me-later
        // bitmap, placed one height above the view, into view.
        ObjectAnimator cameraCoordAnimator = ObjectAnimator.ofFloat(this, "CameraYCoord", 0F, getHeight() * 1.5f);
        cameraCoordAnimator.setDuration(1000);
        cameraCoordAnimator.setInterpolator(new QuintInOut());
        cameraCoordAnimator.start();

    }

    /**
     * The setters from here on are the targets of the string-named ObjectAnimator properties used
     * above, such as "CameraYCoord" and "DisableOffsetX", so their names and public access must
     * stay as they are.
     */
    public void setCameraYCoord(float cameraYCoord) {
        this.cameraYCoord = cameraYCoord;
    }

    public void setDisableOffsetX(float disableOffsetX) {
        this.disableOffsetX = disableOffsetX;
    }

    public void setDisableOffsetY(float disableOffsetY) {
        this.disableOffsetY = disableOffsetY;
    }

    public void setIsFlic(boolean isFlic) {
        this.isFlic = isFlic;
    }

    public void setOnAlarmInteractionListener(OnAlarmInteractionListener onAlarmInteractionListener) {
        this.onAlarmInteractionListener = onAlarmInteractionListener;
    }

    public void setSnoozeOffsetX(float snoozeOffsetX) {
        this.snoozeOffsetX = snoozeOffsetX;
    }

    public void setSnoozeOffsetY(float offsetY) {
        this.snoozeOffsetY = offsetY;
    }

    public void setSnoozeView(View snoozView) {
        this.snoozeView = snoozView;
    }

    /**
     * snoozeView must be set before this is called with false, because hiding it dereferences it.
     */
    public void setSupportsSnooze(boolean supportsSnooze) {
        this.supportsSnooze = supportsSnooze;
        if(!supportsSnooze){
            snoozeView.setVisibility(GONE);
        }
    }

    /**
     * Writes are dropped while a finger is down, so a spring-back that is still running cannot
     * pull the moon away from the finger.
     */
    public void setTouchMoveX(float touchMoveX) {
        if(!isBeeingTouched) {
            this.touchMoveX = touchMoveX;
        }
    }

    public void setTouchMoveY(float touchMoveY) {
        if(!isBeeingTouched){
            this.touchMoveY = touchMoveY;
        }
    }

    public void setTurnOffView(View turnOffView){
        this.turnOffView = turnOffView;
    }

    /**
     * Shows the day layer at full opacity at once, without the fade, and requests a single redraw.
     */
    public void showBrightCouds(){
        skyLeft.dayPaint.setAlpha(255);
        skyRight.dayPaint.setAlpha(255);
        invalidate();
    }

    /**
     * Drops the moon 1.4 heights downward and pans the camera up by 0.8 heights over 1000 ms,
     * while the background and both skies fade to day.
     */
    public void turnOffAlarm(){
        ObjectAnimator animator =  ObjectAnimator.ofFloat(
                moon,
                "translationY", moon.getTranslationY(), getHeight()*1.4f);
        animator.setDuration(700);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                hookRubberLine();
            }
        });
        animator.start();

        isExited = true;

        ObjectAnimator cameraCoordAnimator = ObjectAnimator.ofFloat(this, "CameraYCoord", 0, -getHeight() * 0.8f);
        cameraCoordAnimator.setDuration(1000);
        cameraCoordAnimator.setInterpolator(new QuintInOut());
        cameraCoordAnimator.start();

        // The view's background must be a TransitionDrawable, or this cast throws.
        TransitionDrawable transitionDrawable = (TransitionDrawable)getBackground();
        transitionDrawable.startTransition(1500);

        skyLeft.fadeInDaySky();
        skyRight.fadeInDaySky();

        isExited = true;

    }

    /**
     * A creature drawn with a curved rod, a line hanging from the rod tip, and a hook at the
     * line's lower end. The rod tip and the line's top anchor share the same fractions of the
     * bitmap, 140% of the width and 30% of the height, so the two must be changed together.
     */
    class CreatureRight extends Renderable {
        float hookX;
        float hookY;
        RubberLine rubberLine;
        private Paint rodPaint = new Paint();
        Path rodPath = new Path();
        Bitmap hook;

        public CreatureRight(
                Bitmap bitmap,
                Bitmap hook,
                float x,
                float y,
                float translationX,
                float translationY) {
            super(bitmap, x, y, translationX, translationY);
            rodPaint.setColor(getResources().getColor(R.color.rod_color));
            rodPaint.setAntiAlias(true);
            rodPaint.setStyle(Paint.Style.STROKE);
            rodPaint.setStrokeWidth(3*getResources().getDisplayMetrics().density);
            // Runs from the superclass constructor, so in CreatureLeft the overriding version runs
            // here too, and uses the parameters rather than fields.
            createRuberLine(bitmap, x, y);
            this.hook = hook;
        }

        /**
         * The path is rebuilt on every frame in the creature's own coordinates, then moved by its
         * position and translation.
         */
        private void drawRod(Canvas canvas){
            createRodPath();
            canvas.save();
            canvas.translate(x +  translationX / 2, y +  translationY);
            canvas.drawPath(rodPath, rodPaint);
            canvas.restore();
        }

        /**
         * The first control point equals the start point, so the curve leaves the hand at 93%
         * width and 31% height and ends outside the bitmap, at 140% width and 30% height.
         */
        protected void createRodPath(){
            rodPath.reset();
            rodPath.moveTo(bitmap.getWidth() * 0.93f, bitmap.getHeight() * 0.31f);
            rodPath.cubicTo(
                    bitmap.getWidth() * 0.93f, bitmap.getHeight() * 0.31f,
                    bitmap.getWidth() * 1.15f, bitmap.getHeight() * 0.25f,
                    bitmap.getWidth() * 1.40f, bitmap.getHeight() * 0.30f);
        }

        /**
         * The anchor is the rod tip converted to view coordinates. The line width is 2.5 dp cast
         * to int, which truncates, so a density of 3 gives 7 px.
         */
        protected void createRuberLine(Bitmap bitmap, float x, float y){
            rubberLine = new RubberLine(
                    new PointF(
                            x + bitmap.getWidth() * 1.40f,
                            y + bitmap.getHeight() * 0.30f),
                    100*getResources().getDisplayMetrics().density, MoonScene.this.getHeight()*0.83f,
                    getResources().getColor(R.color.moon_color));
            rubberLine.setLineWidth((int) (2.5f*getResources().getDisplayMetrics().density));
        }

        /**
         * Drawing order puts the rod behind the body and the line in front; the hook bitmap is
         * centered horizontally on the line's lower end, with its top edge at that point.
         */
        @Override
        public void draw(Canvas canvas) {
            drawRod(canvas);
            super.draw(canvas);
            rubberLine.draw(canvas);
            canvas.drawBitmap(hook, rubberLine.getBottomStuckPoint().x - hook.getWidth()/2,
                    rubberLine.getBottomStuckPoint().y, null);
        }

        /**
         * Shows the creature from behind the screen right edge
         * showing the rod and then hooks the line and drop to moon
         * @param moon hook point
         * @param duration speed
         */
        public void swingInRod(Renderable moon,int duration){
            // Three keyframes: from the rod tip, out to twice the view width, then back to the
            // moon's center. With a 1080 px width, a creature at x=540 and a 200 px bitmap, this
            // runs 820, then 2160, then 540.
            ValueAnimator xAnimator = ValueAnimator.ofFloat(x + bitmap.getWidth() * 1.4f, MoonScene.this.getWidth() * 2, moon.x + moon.bitmap.getWidth()/2);
            xAnimator.setDuration(duration);
            xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    hookX = (Float) animator.getAnimatedValue();
                }
            });
            xAnimator.start();

            // The overshoot makes the hook dip past the moon's top and settle back. Only this
            // listener moves the line end, combining its own y with the latest hookX.
            ValueAnimator yAnimator = ValueAnimator.ofFloat(y + bitmap.getHeight() * 0.30f, moon.y);
            yAnimator.setDuration(duration);
            yAnimator.setInterpolator(new OvershootInterpolator());
            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    hookY = (Float) animator.getAnimatedValue();
                    rubberLine.setBottomStuckPoint(new PointF(hookX, hookY));
                }
            });
            yAnimator.start();

        }
    }

    /**
     * A mirror image of CreatureRight: the rod and line anchor use negated width fractions, so
     * they point left past the bitmap's left edge.
     */
    class CreatureLeft extends CreatureRight {

        public CreatureLeft(Bitmap bitmap, Bitmap hook, float x, float y, float translationX, float translationY) {
            super(bitmap, hook, x, y, translationX, translationY);
        }

        @Override
        protected void createRodPath() {
            rodPath.reset();
            rodPath.moveTo(bitmap.getWidth() * 0.07f, bitmap.getHeight() * 0.31f);
            rodPath.cubicTo(
                    bitmap.getWidth() * 0.07f, bitmap.getHeight() * 0.31f,
                    bitmap.getWidth() * -0.15f, bitmap.getHeight() * 0.25f,
                    bitmap.getWidth() *-0.40f, bitmap.getHeight() * 0.30f);
        }

        /**
         * Uses the same -40% width and 30% height point as the rod end in createRodPath, and a
         * height factor of 0.80 instead of 0.83.
         */
        @Override
        protected void createRuberLine(Bitmap bitmap, float x, float y) {
            rubberLine = new RubberLine(
                    new PointF(
                            x + bitmap.getWidth() * -0.40f,
                            y + bitmap.getHeight() * 0.30f),
                    100*getResources().getDisplayMetrics().density, MoonScene.this.getHeight()*0.80f,
                    getResources().getColor(R.color.moon_color));
            rubberLine.setLineWidth((int) (2.5f*getResources().getDisplayMetrics().density));
        }

        /**
         * Shows the creature from behind the screen left edge
         * showing the rod and then hooks the line and drop to moon
         * @param moon hook point
         * @param duration speed
         */
        @Override
        public void swingInRod(Renderable moon,int duration){
            // Swings out to one view width past the left edge, then lands at 30% of the moon's
            // width instead of its center, so the two lines do not overlap.
            ValueAnimator xAnimator = ValueAnimator.
                    ofFloat(x + bitmap.getWidth() * -0.4f, -MoonScene.this.getWidth(),
                            moon.x + moon.bitmap.getWidth() * 0.3f);
            xAnimator.setDuration(duration);
            xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    hookX = (Float) animator.getAnimatedValue();
                }
            });
            xAnimator.start();

            // The landing y is offset by 10% of the creature's own bitmap height, not the moon's.
            ValueAnimator yAnimator = ValueAnimator.ofFloat(y + bitmap.getHeight() * 0.30f, moon.y + bitmap.getHeight() * 0.1f);
            yAnimator.setDuration(duration);
            yAnimator.setInterpolator(new OvershootInterpolator());
            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    hookY = (Float) animator.getAnimatedValue();
                    rubberLine.setBottomStuckPoint(new PointF(hookX, hookY));
                }
            });
            yAnimator.start();

        }
    }

    /**
     * A night sky bitmap with a day bitmap over it. The day layer is drawn at the same position
     * through dayPaint, whose alpha starts at 0.
     */
    class Sky extends Renderable{

        Bitmap daySky;
        Paint dayPaint = new Paint();

        public Sky(Bitmap sky, Bitmap daySky, float x, float y, float translationX, float translationY) {
            super(sky, x, y, translationX, translationY);
            this.daySky = daySky;
            dayPaint.setAlpha(0);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            canvas.save();
            // Skips the second bitmap draw entirely while the day layer is fully transparent.
            if(dayPaint.getAlpha() != 0) {
                canvas.drawBitmap(daySky, x + translationX/2, y + translationY, dayPaint);
            }
            canvas.restore();
        }

        /**
         * After a 500 ms delay, raises the alpha from 0 to 255 over 1000 ms, so the full fade ends
         * 1.5 s after the call.
         */
        public void fadeInDaySky() {
            ValueAnimator animator = ValueAnimator.ofInt(0, 255).setDuration(1000);
            animator.setStartDelay(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dayPaint.setAlpha((Integer)animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Writes MoonScene's field, not a field of Sky, which stops the redraw loop in
                    // onDraw once the fade is complete; either sky's fade can clear it.
                    invalidate = false;
                }
            });
            animator.start();

        }
    }

    /**
     * Receives the two outcomes of a release: turn-off from a downward pull, and snooze from an
     * upward pull when snooze is supported.
     */
    public interface OnAlarmInteractionListener{
        void onAlarmTurnedOff();
        void onSnooze();
    }

    /**
     * Animated offsets added to the label positions in onDraw. They are zero in the NONE state and
     * driven by the pull-state transitions through their setters.
     */
    float
            snoozeOffsetY = 0;
    float
            disableOffsetY = 0;

    float
            snoozeOffsetX = 0;
    float
            disableOffsetX = 0;

}
