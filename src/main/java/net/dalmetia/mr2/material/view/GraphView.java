/*
 * Line chart view that places one label and one dot per data entry across its width. Each dot
 * drops into place from above, one after another, and then a line through the dots grows from the
 * first point. setGraphData and any layout that changes the bounds both run createTextCoords. It
 * resets labels, dots and the stagger delay, places the points from getWidth() and the display
 * density, and then builds the path and starts its animation. The animators only write dot
 * translations and the dash phase and call invalidate(); onDraw reads that state to paint the
 * line, then labels, then dots.
 */
package net.dalmetia.mr2.material.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.R;

import no.velmetia.transition.interpolator.QuintOut;

public class GraphView extends View {


    private TextPaint paint = new TextPaint();
    private float[] textPoints;
    private float textyCoord;
    private List<StaticLayout> staticLayout = new ArrayList<StaticLayout>();
    /**
     * Each label with a value where 1 puts the dot at the top of the graph area and 0 at its
     * bottom; values outside 0..1 land outside it.
     */
    private List<Pair<String, Float>> graphData;
    private float graphHeight;
    private List<Dot> dots = new ArrayList<Dot>();
    private Path path = new Path();
    private Paint linePaint = new Paint();
    private Bitmap circle;
    /**
     * Stays null until a path has been built from at least one dot. onDraw draws nothing until
     * then.
     */
    private PathMeasure pm;
    private long dotInAnimStartDelay = 0;
    private ValueAnimator pathAnimator;
    private float linePathPhase = 1f;
    private final Object mSvgLock = new Object();

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static final int DURATION_BETWEEN_DOTS_IN = 200;

    private void addDot(final int i) {
        // y = graphHeight * (1 - value). With a graph height of 148 px and a value of 0.25, the
        // dot rests at y = 111.
        final Dot dot = new Dot(textPoints[i], graphHeight * (1f - graphData.get(i).second), 0, 0);
        dots.add(dot);
        // Keeps the dot two graph heights above its place while the start delay runs. The animator
        // then drops it from one graph height above to its resting place.
        dot.setTranslationY(-graphHeight * 2);
        ValueAnimator va = ValueAnimator.ofFloat(-graphHeight, 0);
        va.setDuration(DURATION);
        va.setInterpolator(new QuintOut());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dot.setTranslationY((Float) animation.getAnimatedValue());
                invalidate();
            }
        });

        va.setStartDelay(dotInAnimStartDelay);
        // Each dot starts 200 ms after the previous one. createTextCoords resets the counter.
        dotInAnimStartDelay += DURATION_BETWEEN_DOTS_IN;
        va.start();
    }

    private void animatePath() {
        // The phase runs from a fully hidden line to a nearly full one. Ending at 0.01 leaves the
        // last 1% of the length undrawn.
        // A rebuild replaces the line's animation, so only one animator sets the phase.
        if (pathAnimator != null) {
            pathAnimator.cancel();
        }
        ValueAnimator animator = pathAnimator = ValueAnimator.ofFloat(1f, 0.01f);
        animator.setDuration(DURATION);
        // The line starts after the last dot has begun to fall. With 4 dots the last dot starts at
        // 600 ms and the line at 333 + 800 = 1133 ms.
        animator.setStartDelay(333 + dots.size() * DURATION_BETWEEN_DOTS_IN);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                linePathPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private void createPath() {
        path.reset();
        // Adds half the bitmap height because dots are drawn from their top edge, which puts the
        // line through their centres. Without dots there is no line.
        if (dots.isEmpty()) {
            return;
        }
        path.moveTo(dots.get(0).x, dots.get(0).y + circle.getHeight() / 2);
        for (Dot dot : dots) {
            path.lineTo(dot.x, dot.y + circle.getHeight() / 2);
        }

        // Its length sets the dash sizes in onDraw.
        pm = new PathMeasure(path, false);
        animatePath();
    }

    public static final int DURATION = 1000;

    private static PathEffect createPathEffect(float pathLength, float phase, float offset) {
        // Dash and gap both equal the path length, and the dash phase is phase * length. Length
        // 400 at phase 0.5 gives a shift of 200, so the first 200 px are drawn and the rest fall
        // in the gap. At phase 1 nothing is drawn.
        return new DashPathEffect(new float[]{pathLength, pathLength},
                Math.max(phase * pathLength, offset));
    }

    private PathEffect createRoundedPathEffect(float pathLength, float phase, float offset) {
        PathEffect dashEffect = new DashPathEffect(new float[]{pathLength, pathLength},
                Math.max(phase * pathLength, offset));
        CornerPathEffect cornerEffect = new CornerPathEffect(50 * getResources().getDisplayMetrics().density);
        return new ComposePathEffect(dashEffect, cornerEffect);
    }

    private void createTextCoords() {
        staticLayout.clear();
        dots.clear();
        dotInAnimStartDelay = 0;
        textPoints = new float[graphData.size()];
        graphHeight = 148 * getResources().getDisplayMetrics().density;
        float textWidth = 50 * getResources().getDisplayMetrics().density;
        float startPoint = 60 * getResources().getDisplayMetrics().density;
        // Spreads the points over the width minus one label width. A width of 360 px at density 1
        // with 4 entries gives delta 77.5 and x = 60, 137.5, 215, 292.5.
        float delta = (getWidth() - textWidth) / graphData.size();
        for (int i = 0; i < textPoints.length; i++) {
            textPoints[i] = startPoint + i * delta;
            staticLayout.add(new StaticLayout(graphData.get(i).first, paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false));
            addDot(i);
        }
        // Puts the labels 20 dp below the bottom of the 148 dp graph area.
        textyCoord = 168 * getResources().getDisplayMetrics().density;
        createPath();
    }

    private void init() {
        setBackgroundResource(R.drawable.graph_bg);
        paint.setColor(getResources().getColor(R.color.magneta));
        paint.setTextSize(11 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        linePaint.setAntiAlias(true);
        linePaint.setColor(getResources().getColor(R.color.lighter_orange));
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        // Decoded once. Its height places the line through dot centres and its width centres each
        // dot on its x.
        circle = BitmapFactory.decodeResource(getResources(), R.drawable.graph_dot);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode() || pm == null) {
            return; // Don't draw graphics in edit mode or before the first data
        }
        // Rebuilds the dash effect on every frame from the current phase.
        linePaint.setPathEffect(createPathEffect(pm.getLength(), linePathPhase, 0));
        canvas.drawPath(path, linePaint);

        // draw labels
        for (int i = 0; i < textPoints.length; i++) {
            canvas.save();
            canvas.translate(textPoints[i], textyCoord);
            staticLayout.get(i).draw(canvas);
            canvas.restore();
        }

        // Dots are drawn last so they sit on top of the line and labels.
        for (Dot dot : dots)
            dot.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Positions depend on getWidth(). A layout that changes the bounds rebuilds them and
        // restarts every animation; before any data is set, setGraphData builds them.
        if (changed && !isInEditMode() && graphData != null) {
            createTextCoords();
        }
    }

    public void setGraphData(List<Pair<String, Float>> data) {
        graphData = data;
        // Before the first layout getWidth() is 0, so the spacing comes out negative. The changed
        // layout that follows rebuilds everything and restarts the animations.
        createTextCoords();
        invalidate();
    }

    class Dot {
        float x, y, translationY, translationX;

        Dot(float x, float y, float translationY, float translationX) {
            this.x = x;
            this.y = y;
            this.translationY = translationY;
            this.translationX = translationX;
        }

        void draw(Canvas canvas) {
            canvas.save();
            // Centres the bitmap horizontally on x and puts its top edge at y plus the current
            // drop offset.
            canvas.drawBitmap(circle, x + translationX - circle.getWidth() / 2, y + translationY, null);
            canvas.restore();
        }

        public void setTranslationY(Float value) {
            translationY = value;
        }
    }
}
