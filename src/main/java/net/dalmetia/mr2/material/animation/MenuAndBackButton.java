/*
 * Draws a menu/back icon whose shape follows a single float from 0 to 1, interpolated in onDraw,
 * so every intermediate value is a valid in-between frame. Shape and colour each have their own
 * animator and can run at the same time. Each new request cancels the running animator of its kind
 * and starts from the current value, so reversing mid-way never jumps. The content description
 * follows the target shape at once.
 */
package net.dalmetia.mr2.material.animation;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.dalmetia.mr2.R;

/**
 * The top-left button: three bars (menu) that fold into a back arrow, drawn in grey over light
 * screens and in white over dark ones. Each change animates from the current look.
 */
public class MenuAndBackButton extends View {

    /**
     * Length in milliseconds of both the shape and the colour animations.
     */
    private static final int DURATION = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 0 is the menu, 1 the back arrow. */
    private float arrow = 0;
    private ValueAnimator shapeAnim;
    private ValueAnimator colorAnim;

    public MenuAndBackButton(Context context) {
        super(context);
        init();
    }

    public MenuAndBackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A stroke of 2 dp, turned into pixels with the screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.dark_grey));
        setContentDescription("menu");
    }

    public void goToMenu() {
        setContentDescription("menu");
        animateShape(0);
    }

    public void goToBack() {
        setContentDescription("back");
        animateShape(1);
    }

    public void fadeToGray() {
        animateColor(getResources().getColor(R.color.dark_grey));
    }

    public void fadeToWhite() {
        animateColor(Color.WHITE);
    }

    /**
     * Starts from the current arrow value: if arrow is 0.4 when goToBack is called, it animates
     * from 0.4 to 1 in the full 300 ms.
     */
    private void animateShape(float to) {
        if (shapeAnim != null) shapeAnim.cancel();
        shapeAnim = ValueAnimator.ofFloat(arrow, to).setDuration(DURATION);
        shapeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arrow = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        shapeAnim.start();
    }

    private void animateColor(int to) {
        if (colorAnim != null) colorAnim.cancel();
        // ArgbEvaluator blends each colour channel separately, starting from the colour now in the
        // paint, which may be a mid-fade value.
        colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), paint.getColor(), to).setDuration(DURATION);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                paint.setColor((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
        colorAnim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon takes half the smaller side; in a 48 by 48 view, size is 24, left 12, right 36
        // and gap 8, so the bars lie at y 16, 24 and 32.
        float size = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float left = cx - size / 2, right = cx + size / 2, gap = size / 3;
        canvas.drawLine(left, cy, right, cy, paint);
        // The outer bars swing their right ends towards the left end of the middle bar.
        float endX = lerp(right, left + gap * 1.2f, arrow);
        canvas.drawLine(left, lerp(cy - gap, cy, arrow), endX, lerp(cy - gap, cy - gap * 1.2f, arrow), paint);
        canvas.drawLine(left, lerp(cy + gap, cy, arrow), endX, lerp(cy + gap, cy + gap * 1.2f, arrow), paint);
    }

    /**
     * An amount of 0 gives from, 1 gives to, and values in between give a point on the straight
     * line between them.
     */
    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }
}
