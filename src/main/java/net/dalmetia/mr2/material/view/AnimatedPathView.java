package net.dalmetia.mr2.material.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import net.dalmetia.mr2.R;

import no.velmetia.transition.interpolator.QuintInOut;

/**
 * An underline that draws itself from left to right once it is first laid out: it waits the
 * start delay, then takes the anim duration (0 draws it at once). Both can be set in XML
 * (animDuration, startDelay) or in code before the first layout.
 */
public class AnimatedPathView extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Path path = new Path();
    private int animDuration = 800;
    private int startDelay = 0;
    /** The part of the path drawn, 0..1. */
    private float drawn = 0;
    private boolean started;

    public AnimatedPathView(Context context) {
        super(context);
        init();
    }

    public AnimatedPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedPathView);
        animDuration = a.getInteger(R.styleable.AnimatedPathView_animDuration, animDuration);
        startDelay = a.getInteger(R.styleable.AnimatedPathView_startDelay, startDelay);
        a.recycle();
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.lighter_orange));
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    /**
     * The shape to draw, in this view's coordinates: a straight line through the middle.
     */
    protected void createPath(Path path, int width, int height) {
        path.moveTo(0, height / 2f);
        path.lineTo(width, height / 2f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        path.reset();
        createPath(path, getWidth(), getHeight());
        if (!started) {
            started = true;
            startDrawing();
        }
    }

    protected void startDrawing() {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(animDuration);
        anim.setStartDelay(startDelay);
        anim.setInterpolator(new QuintInOut());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawn = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float length = new PathMeasure(path, false).getLength();
        if (length == 0) {
            return;
        }
        // One dash as long as the path, shifted so that only the drawn part shows.
        paint.setPathEffect(new DashPathEffect(new float[]{length, length}, length * (1 - drawn)));
        canvas.drawPath(path, paint);
    }
}
