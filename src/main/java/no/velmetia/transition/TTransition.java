/*
 * Animates a shared-view transition between two snapshot views: both move from the exit bounds to
 * the enter bounds with a QuintInOut rect animation, cross-fade, and, when shouldUseFlipAnim is
 * set, tilt briefly around X and Y. When a rect animation ends the real views are shown again and
 * that snapshot is removed from the activity's SuppressFrameLayout before the enter view next
 * draws.
 */
package no.velmetia.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

import no.velmetia.transition.interpolator.QuintInOut;

public class TTransition extends TTransitionBase {

	public TTransition( int fromViewId, String tag, View fromView, ScaleMode scaleMode, boolean shouldUseFlipAnim ){
		super( fromViewId, tag, fromView, scaleMode, shouldUseFlipAnim );
	}

	public TTransition( View fromView, View toView ) {
		super( fromView, toView );
	}

	/**
	 * Tilt depends only on the width change: growing gives -7 degrees, shrinking 3, equal 0; the
	 * rotate animation goes from 0 to this value and back to 0.
	 */
	private float getXRotateAmount(){
		if(enterViewBoundsInfo.width() > exitionViewBoundsInfo.width()){
			return -7f;
		}else if(enterViewBoundsInfo.width() < exitionViewBoundsInfo.width()){
			return 3f;
		}else
			return 0;
	}

	/**
	 * The sign follows horizontal movement of the centre, left negative and right positive, with 4
	 * degrees when the view grows and 1 otherwise; e.g. growing and moving left gives -4.
	 */
	private float getYRotateAmount(){
		if(enterViewBoundsInfo.width() > exitionViewBoundsInfo.width()){
			if(enterViewBoundsInfo.centerX() < exitionViewBoundsInfo.centerX()){
				return -4f;
			}else if(enterViewBoundsInfo.centerX() > exitionViewBoundsInfo.centerX()){
				return 4f;
			}else
				return 0;
		}else{
			if(enterViewBoundsInfo.centerX() < exitionViewBoundsInfo.centerX()){
				return -1f;
			}else if(enterViewBoundsInfo.centerX() > exitionViewBoundsInfo.centerX()){
				return 1f;
			}else
				return 0;
		}
	}

	private void runRectTransitionOnView( final TransitionSnapShotView targetView, List<AnimatorListenerAdapter> extraAnimListeners ) {
		ValueAnimator va = ValueAnimator.ofObject( new TBoundsEvaluator( targetView ), exitionViewBoundsInfo, enterViewBoundsInfo );
		va.setDuration( ANIM_DURATION );
		va.setInterpolator( new QuintInOut() );
		va.addListener( new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd( Animator animation ) {
				super.onAnimationEnd( animation );
				exitingView.setVisibility( View.VISIBLE );
				enterView.setVisibility( View.VISIBLE );
				// Remove the snapshot once the real view is about to draw again
				enterView.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						enterView.getViewTreeObserver().removeOnPreDrawListener( this );
						((TActivity)targetView.getContext()).getSuppressFrameLayout().removeView(targetView);
						return true;
					}
				} );
			}
		} );
		// Update and extra listeners go only to the animator they are passed to; createAnimations
		// passes extra listeners for the enter snapshot alone.
		if ( rectAnimUpdateListener != null ) {
			va.addUpdateListener( rectAnimUpdateListener );
		}
		if ( extraAnimListeners != null ) {
			for ( AnimatorListenerAdapter listener : extraAnimListeners ) {
				va.addListener( listener );
			}
		}
		va.start();
	}

	private void runRotateAnimOnView( TransitionSnapShotView targetView ){
		if(shouldUseFlipAnim){
			long duration = ANIM_DURATION;
			ObjectAnimator rotateAnim = ObjectAnimator.ofFloat( targetView, View.ROTATION_X, 0, getXRotateAmount(), 0 ).setDuration( duration );
			rotateAnim.setInterpolator( new DecelerateInterpolator() );
			rotateAnim.start();
			rotateAnim = ObjectAnimator.ofFloat( targetView, View.ROTATION_Y, 0, getYRotateAmount(), 0 ).setDuration( duration );
			rotateAnim.setInterpolator( new DecelerateInterpolator() );
			rotateAnim.start();
		}
	}

	@Override
	protected void createAnimations( TransitionSnapShotView from, TransitionSnapShotView to ) {
		runRectTransitionOnView( from, null );
		runRectTransitionOnView( to, extraAnimListeners );

		runFadeAnimOnView( from, 1, 0, new AccelerateInterpolator( 1.5f ) );
		runFadeAnimOnView( to, 0, 1, new DecelerateInterpolator( 1.5f ) );

		setPivots( from, to );

		runRotateAnimOnView( to );
		runRotateAnimOnView( from );
	}

	protected void runFadeAnimOnView( TransitionSnapShotView snapShotView, float startAlpha, float endAlpha, TimeInterpolator interpolator ) {
		long duration = FADE_ANIM_DURATION;
		// The fade starts 263 ms after the call; the start alpha is set at once so the snapshot
		// does not show at its old alpha during the delay.
		long delay = 263;
		snapShotView.setAlpha( startAlpha );
		ObjectAnimator fade = ObjectAnimator.ofFloat( snapShotView, View.ALPHA, startAlpha, endAlpha );
		fade.setDuration( duration );
		fade.setStartDelay( delay );
		fade.setInterpolator( interpolator );
		fade.start();
	}

	private void setPivots( TransitionSnapShotView from, TransitionSnapShotView to ){
		if(shouldUseFlipAnim){
			// A pivot on the top edge makes the X tilt swing the bottom of each snapshot.
			to.setPivotY( 0 );
			from.setPivotY( 0 );
		}
	}
}
