package no.velmetia.transition;

import android.animation.TypeEvaluator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interpolates all four edges of a Rect and applies the result straight to the view, like
 * THorizontalBoundsEvaluator does for left and right. The new Rect is returned, so update listeners
 * can read it from the animator.
 */
public class TBoundsEvaluator implements TypeEvaluator {

	private View targetView;

	public TBoundsEvaluator( View view ){
		this.targetView = view;
	}

	/**
	 * Snapshots are added with 0x0 layout params, so the bounds are also written into margin layout
	 * params; a layout pass of the parent then keeps them instead of shrinking the view to 0x0.
	 */
	public static void setBoundsToView( View v, Rect bounds ) {
		if ( v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			params.width = bounds.width();
			params.height = bounds.height();
			params.leftMargin = bounds.left;
			params.topMargin = bounds.top;
		}
		v.setLeft( bounds.left );
		v.setTop( bounds.top );
		v.setRight( bounds.right );
		v.setBottom( bounds.bottom );
	}

	@Override
	public Object evaluate( float fraction, Object startValue, Object endValue ) {
		Rect start = (Rect) startValue;
		Rect end = (Rect) endValue;

		Rect newBound = new Rect( start.left + (int) ((end.left - start.left) * fraction),
				start.top + (int) ((end.top - start.top) * fraction),
				start.right + (int) ((end.right - start.right) * fraction),
				start.bottom + (int) ((end.bottom - start.bottom) * fraction) );
		setBoundsToView( targetView, newBound );

		return newBound;
	}

}
