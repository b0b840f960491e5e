/*
 * Animator evaluator that linearly interpolates a PointF holding a left edge in x and a right edge
 * in y, and writes each result to the target view; e.g. start (0, 100), end (50, 250) at fraction
 * 0.5 gives left 25, right 175.
 */
package no.velmetia.transition;

import android.animation.TypeEvaluator;
import android.graphics.PointF;
import android.view.View;

public class THorizontalBoundsEvaluator implements TypeEvaluator {

	private View targetView;

	public THorizontalBoundsEvaluator( View view ){
		this.targetView = view;
	}

	public static void setBoundsToView( View v, PointF bounds ) {
		v.setLeft((int)bounds.x);
		v.setRight((int)bounds.y);
	}

	@Override
	public Object evaluate( float fraction, Object startValue, Object endValue ) {
		PointF start = (PointF) startValue;
		PointF end = (PointF) endValue;

		PointF newBound = new PointF(start.x + (end.x - start.x) * fraction, start.y + (end.y - start.y) * fraction);
		setBoundsToView( targetView, newBound );

		return newBound;
	}

}
