/*
 * Interpolates a PointF holding a top edge in x and a bottom edge in y, and on each frame writes
 * the result onto the target view. Example: start (100, 300) and end (0, 600) at fraction 0.5 give
 * top 50, bottom 450.
 */
package no.velmetia.transition;

import android.animation.TypeEvaluator;
import android.graphics.PointF;
import android.view.View;

public class TVerticalBoundsEvaluator implements TypeEvaluator {

    private View targetView;

    public TVerticalBoundsEvaluator(View targetView) {
        this.targetView = targetView;
    }

    public static void setBoundsToView(View view, PointF bounds) {
        view.setTop((int) (bounds.x));
        view.setBottom((int) (bounds.y));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        PointF start = (PointF) startValue;
        PointF end = (PointF) endValue;
        PointF interpolatedBounds = new PointF(start.x + (end.x - start.x) * fraction, start.y + (end.y - start.y) * fraction);
        setBoundsToView(targetView, interpolatedBounds);
        return interpolatedBounds;
    }
}
