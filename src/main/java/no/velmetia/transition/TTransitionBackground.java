/*
 * TTransition variant whose snapshots carry their view's background and fade it: every snapshot's
 * background fades in over 300 ms, and the enter snapshot's background is also set back to fully
 * transparent after a 600 ms delay.
 */
package no.velmetia.transition;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class TTransitionBackground extends TTransition {

	public TTransitionBackground( View fromView, View toView ) {
		super( fromView, toView );
	}

	private void animateBgIn( TransitionSnapShotView v ) {
		final Drawable bg = v.getBackground();
		ObjectAnimator bgAnim = ObjectAnimator.ofInt( bg, "alpha", 0, 255 );
		bgAnim.setDuration( 300 );
		// Each update invalidates the drawable so its new alpha is redrawn.
		bgAnim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate( ValueAnimator valueAnimator ) {
				bg.invalidateSelf();
			}
		} );
		bgAnim.start();
		bg.setAlpha( 0 );
		bg.invalidateSelf();
	}

	private void animateBgOut( TransitionSnapShotView v ) {
		final Drawable bg = v.getBackground();
		ObjectAnimator bgAnim = ObjectAnimator.ofInt( bg, "alpha", 255, 0 );
		bgAnim.setDuration( 0 );
		bgAnim.setStartDelay( 600 );
		bgAnim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate( ValueAnimator valueAnimator ) {
				bg.invalidateSelf();
			}
		} );
		bgAnim.start();
	}

	@Override
	protected TransitionSnapShotView createTransitionSnapShowView( View view, Rect bounds ) {
		TransitionSnapShotView transitionSnapShotView = new TransitionSnapShotView( view.getContext(), view, scaleMode, true );
		// Zero-size params only serve the addView call; the real position and size come from
		// setBoundsToView right after.
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams( 0, 0 );

		((TActivity) view.getContext()).getSuppressFrameLayout().addView( transitionSnapShotView, frameLayoutParams );
		TBoundsEvaluator.setBoundsToView( transitionSnapShotView, bounds );
		transitionSnapShotView.setLayerType( View.LAYER_TYPE_HARDWARE, null );
		// Only the enter snapshot gets the delayed fade-out; both get the fade-in.
		if ( view == enterView ) {
			animateBgOut( transitionSnapShotView );
		}
		animateBgIn( transitionSnapShotView );
		return transitionSnapShotView;
	}
}
