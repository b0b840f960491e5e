package net.dalmetia.mr2.material.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A blob under a row of page icons that follows the pager: it sits under the icon of the current
 * page, stretches like jelly while it travels to the next one and takes on that page's colour.
 * Only the x of each stop point is used; the blob runs along the middle of this view.
 */
public class JellyPageIndicator extends View {

    private final List<PointF> stopPoints = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator argb = new ArgbEvaluator();
    private final RectF blob = new RectF();
    private int position;
    private float offset;

    public JellyPageIndicator(Context context) {
        super(context);
    }

    public JellyPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addStopPoint(PointF point) {
        stopPoints.add(point);
        invalidate();
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
        invalidate();
    }

    /**
     * Moves the blob to the given page plus the part (0..1) of the way to the next page.
     */
    public void seekJelly(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to follow until the icons have been laid out and their points added.
        if (stopPoints.isEmpty()) {
            return;
        }
        int from = Math.min(position, stopPoints.size() - 1);
        int to = Math.min(from + 1, stopPoints.size() - 1);
        float x = stopPoints.get(from).x + (stopPoints.get(to).x - stopPoints.get(from).x) * offset;
        float radius = getHeight() / 2f;
        // Widest halfway between two pages.
        float stretch = radius * 2 * (1 - Math.abs(offset - 0.5f) * 2);
        blob.set(x - radius - stretch, 0, x + radius + stretch, getHeight());
        paint.setColor(colorAt(from, to));
        canvas.drawRoundRect(blob, radius, radius, paint);
    }

    private int colorAt(int from, int to) {
        if (colors.isEmpty()) {
            return Color.WHITE;
        }
        int c1 = colors.get(Math.min(from, colors.size() - 1));
        int c2 = colors.get(Math.min(to, colors.size() - 1));
        return (Integer) argb.evaluate(offset, c1, c2);
    }
}
