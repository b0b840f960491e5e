package net.dalmetia.mr2.material.animation;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * A splash behind a view: after the start delay a circle of the given colour bursts out from the
 * view's left square and fades, while the view's content pops up from nothing (getCurrentScale).
 * A start delay of -1 turns it off; the content then keeps its full size.
 */
public class SplashIn {

    public static final int DURATION = 500;
    private final View target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startDelay;
    private float currentScale = 1;
    private float splash = 1;

    public SplashIn(View target, int startDelay, int color) {
        this.target = target;
        this.startDelay = startDelay;
        paint.setColor(color);
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    /**
     * Starts the splash after the start delay; the content stays hidden until then.
     */
    public void initAnims() {
        currentScale = 0;
        splash = 0;
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(0, 1).setDuration(DURATION);
        scaleAnim.setStartDelay(startDelay);
        scaleAnim.setInterpolator(new OvershootInterpolator());
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentScale = (Float) animation.getAnimatedValue();
                target.invalidate();
            }
        });
        ValueAnimator splashAnim = ValueAnimator.ofFloat(0, 1).setDuration(DURATION * 2);
        splashAnim.setStartDelay(startDelay);
        splashAnim.setInterpolator(new DecelerateInterpolator());
        splashAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                splash = (Float) animation.getAnimatedValue();
                target.invalidate();
            }
        });
        scaleAnim.start();
        splashAnim.start();
    }

    /**
     * Draws the circle while the splash runs; nothing before or after it.
     */
    public void draw(Canvas canvas) {
        if (splash <= 0 || splash >= 1) {
            return;
        }
        float half = target.getHeight() / 2f;
        int alpha = paint.getAlpha();
        paint.setAlpha((int) (alpha * (1 - splash)));
        canvas.drawCircle(half, half, half * 2 * splash, paint);
        paint.setAlpha(alpha);
    }
}
