/*
 * Fragment that plays a reverse transition on back press, choosing between a TV2 transition set in
 * code and three kinds of transition info stored in its arguments under the keys below. onStart
 * registers a back-press listener with the host TActivity only when one of these exists, and
 * onStop removes it. backPressed checks them in a fixed order and the matching goBack method
 * builds a transition manager or reveal view to run. When reveal info is present, onViewCreated
 * also plays the entering reveal over the new view.
 */
package no.velmetia.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.velmetia.transition.circularreveal.CircularRevealView;
import no.velmetia.transition.circularreveal.RevealTransitionInfo;
import no.velmetia.transition.transitioninfo.FtoFTransitionInfo;
import no.velmetia.transition.transitioninfo.VtoFTransitionInfo;
import no.velmetia.transition.transitionmanagers.BaseTransitionManager;
import no.velmetia.transition.transitionmanagers.FragmentTransitionManager;
import no.velmetia.transition.transitionmanagers.ViewToFragmentTransitionManager;
import no.velmetia.transition.tv2transitions.TV2FragmentTransition;
import no.velmetia.transition.tv2transitions.TV2TransitionInfo;

public class TFragment extends Fragment {

	/**
	 * Bundle keys; the private getters read the Serializable under each and cast it to its info
	 * type.
	 */
	public static final String V_TO_F_TRANSITION_INFO = "V_TO_F_TRANSITION_INFO";
	public static final String F_TO_F_TRANSITION_INFO = "F_TO_F_TRANSITION_INFO";
	public static final String CIRCULAR_TRANSITION_INFO = "CIRCULAR_TRANSITION_INFO";

	/**
	 * When non-null it is attached to the view's ViewTreeObserver in onViewCreated, so it must be
	 * set before the view is created.
	 */
	public ViewTreeObserver.OnPreDrawListener onPreDrawListener;

	private TV2TransitionInfo tv2Transition;

	private TActivity.BackPressListener backPressListener = new TActivity.BackPressListener() {

		@Override
		public void onBackPressed() {
			backPressed();
		}
	};
	/**
	 * Runs when the exit reveal ends: removes this fragment, shows the reveal source view again
	 * (hidden when its bitmap was taken) and clears the activity's animating flag so touches and
	 * back presses resume.
	 */
	private AnimatorListenerAdapter goBackAnimEndListener = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationEnd( Animator animation ) {
			super.onAnimationEnd( animation );
			getFragmentManager().beginTransaction().remove( TFragment.this ).commit();
			View v = getActivity().findViewById( getRevealAnimInfo().getRevealViewId() );
			if(v != null)
				v.setVisibility( View.VISIBLE );
			((TActivity)getActivity()).setAnimating( false );
		}
	};

	/**
	 * Yields the bitmap the reveal view draws: a snapshot of the view with the stored id rendered
	 * into an ARGB_8888 bitmap of its current size, or a decoded image resource when the id is -1.
	 * Taking a snapshot hides the source view.
	 */
	private Bitmap createBitmapBasedOnInfo( RevealTransitionInfo info ) {
		Bitmap bmp;
		if ( info.getRevealViewId() != -1 ) {
			final View v = getActivity().findViewById( info.getRevealViewId() );
			// The view must already be laid out; a width or height of 0 makes createBitmap throw.
			bmp = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( bmp );
			v.draw( canvas );
			v.setVisibility( View.INVISIBLE );
		} else {
			bmp = BitmapFactory.decodeResource( getResources(), info.getRevealImageResourceId() );
		}
		return bmp;
	}

	/**
	 * Returns null when there are no arguments or no entry under the key; the two getters below
	 * work the same way.
	 */
	private FtoFTransitionInfo getFtoFGoBackTransitionInfo() {
		if ( getArguments() != null ) {
			Serializable serializable = getArguments().getSerializable( F_TO_F_TRANSITION_INFO );
			if ( serializable != null ) {
				return (FtoFTransitionInfo) serializable;
			}
		}
		return null;
	}

	private RevealTransitionInfo getRevealAnimInfo() {
		if ( getArguments() != null ) {
			Serializable serializable = getArguments().getSerializable( CIRCULAR_TRANSITION_INFO );
			if ( serializable != null ) {
				return (RevealTransitionInfo) serializable;
			}
		}
		return null;
	}

	private VtoFTransitionInfo getVtoFGoBackTransitionInfo() {
		if ( getArguments() != null ) {
			Serializable serializable = getArguments().getSerializable( V_TO_F_TRANSITION_INFO );
			if ( serializable != null ) {
				return (VtoFTransitionInfo) serializable;
			}
		}
		return null;
	}

	/**
	 * Reverses a fragment-to-fragment transition: the target fragment is found by the stored exit
	 * tag and replaces this one in the stored container, with the reverse-mapped view pairs.
	 * Removing the info afterwards means later checks no longer see it.
	 */
	private void goBackToFragment() {
		FtoFTransitionInfo transitionInfo = getFtoFGoBackTransitionInfo();
		FragmentTransitionManager tFragmentManager = new FragmentTransitionManager( getFragmentManager(), true );
		setGoBackAnimMode( transitionInfo, tFragmentManager );
		tFragmentManager.setScaleMode( transitionInfo.getScaleMode() );
		tFragmentManager.setCrossFadeBackgrounds( transitionInfo.crossfadeBackgrounds );
		TFragment toFragment = (TFragment) getFragmentManager().findFragmentByTag( transitionInfo.exitTransitionViewTag );
		tFragmentManager.replaceFragment( (ViewGroup) getActivity().findViewById( transitionInfo.containerId ), toFragment, TFragment.this, transitionInfo.getReverseMappedTransitionViews() );
		onBackTransition( tFragmentManager );
		getArguments().remove( F_TO_F_TRANSITION_INFO );
	}

	/**
	 * Same shape as goBackToFragment, but animates back into the view with the stored exit id,
	 * looked up as a ViewGroup.
	 */
	private void goBackToView() {
		VtoFTransitionInfo transitionInfo = getVtoFGoBackTransitionInfo();
		ViewToFragmentTransitionManager tvfm = new ViewToFragmentTransitionManager( getFragmentManager(), true );
		tvfm.setAnimateOtherViewsMode( transitionInfo.animateOtherViewsMode, transitionInfo.otherViewsAnimContainerId );
		tvfm.setScaleMode( transitionInfo.getScaleMode() );
		tvfm.setCrossFadeBackgrounds( transitionInfo.crossfadeBackgrounds );
		tvfm.goBackFromFragment( (ViewGroup) getActivity().findViewById( transitionInfo.exitViewId ), TFragment.this, transitionInfo.getReverseMappedTransitionViews() );
		onBackTransition( tvfm );
		getArguments().remove( V_TO_F_TRANSITION_INFO );
	}

	/**
	 * Plays the TV2 transition backwards to the stored source fragment, using the stored source
	 * view, container, reverse-mapped views and app bar height.
	 */
	private void goBackTv2Transition() {
		new TV2FragmentTransition( getFragmentManager() )
				.animateFromSourceView( tv2Transition.getSourceView() )
				.fromFragment( TFragment.this )
				.toFragment( tv2Transition.getSourceFragment() )
				.addFragmentToContainer( tv2Transition.getContainerView() )
				.crossFadeBetweenViews( tv2Transition.getReverseMappedTransitionViews() )
				.setAppbarHeight(tv2Transition.getAppbarHeight()).startReversed();
	}

	/**
	 * A reveal view is added to this view's parent with the same layout params, so it covers the
	 * fragment, and contracts toward the stored origin; animating stays set until
	 * goBackAnimEndListener clears it.
	 */
	private void goBackUsingReveal() {
		RevealTransitionInfo rti = getRevealAnimInfo();
		CircularRevealView crv = new CircularRevealView(getActivity(), createBitmapBasedOnInfo(rti));
		ViewGroup parent = (ViewGroup) getView().getParent();
		parent.addView(crv, getView().getLayoutParams());
		crv.initForExitAnim(getView(), rti.getOriginX(), rti.getOriginY(), goBackAnimEndListener);
		((TActivity) getActivity()).setAnimating( true );
	}

	private List<Integer> mapIdsToList( TransitionPair[] idsToList ) {
		List<Integer> list = new ArrayList<Integer>();
		for ( TransitionPair transitionPair : idsToList ) {
			list.add( transitionPair.exitViewId );
		}
		return list;
	}

	/**
	 * For SLIDE_OUT_IN_RECURSIVE the main and additional container ids are passed in swapped
	 * order; other modes get them in stored order.
	 */
	private void setGoBackAnimMode( FtoFTransitionInfo transitionInfo, FragmentTransitionManager tFragmentManager ) {
		if ( transitionInfo.animateOtherViewsMode != BaseTransitionManager.AnimateOtherViewsMode.SLIDE_OUT_IN_RECURSIVE ) {
			tFragmentManager.setAnimateOtherViewsMode( transitionInfo.animateOtherViewsMode, transitionInfo.otherViewsAnimContainerId, transitionInfo.getOtherViewsAnimAdditionalContainerId() );
		} else {
			tFragmentManager.setAnimateOtherViewsMode( transitionInfo.animateOtherViewsMode, transitionInfo.getOtherViewsAnimAdditionalContainerId(), transitionInfo.otherViewsAnimContainerId );
		}
	}

	/**
	 * Only the first match runs, so tv2Transition wins over any info in the arguments.
	 */
	protected void backPressed() {
		if(tv2Transition != null){
			goBackTv2Transition();
		}else if ( getFtoFGoBackTransitionInfo() != null ) {
			goBackToFragment();
		} else if ( getVtoFGoBackTransitionInfo() != null ) {
			goBackToView();
		} else if ( getRevealAnimInfo() != null ) {
			goBackUsingReveal();
		}
	}

	/**
	 * Returns null unless fragment-to-fragment or view-to-fragment info is present; reveal and TV2
	 * transitions give no ids.
	 */
	public List<Integer> getIdsOfBackTransitionViews() {
		if ( getFtoFGoBackTransitionInfo() != null ) {
			return mapIdsToList( getFtoFGoBackTransitionInfo().getReverseMappedTransitionViews() );
		} else if ( getVtoFGoBackTransitionInfo() != null ) {
			return mapIdsToList( getVtoFGoBackTransitionInfo().getReverseMappedTransitionViews() );
		}
		return null;
	}

	public ViewTreeObserver.OnPreDrawListener getOnPreDrawListener() {
		return onPreDrawListener;
	}

	public TV2TransitionInfo getTv2Transition(){
		return tv2Transition;
	}

	/**
	 * Hook called with the manager once a fragment or view go-back transition is set up; empty
	 * here.
	 */
	protected void onBackTransition( BaseTransitionManager transitionFragment ) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fails early, because listener registration and the goBack paths cast the activity to
		// TActivity.
		if ( !( getActivity() instanceof TActivity ) ) {
			throw new RuntimeException( "TFragment can only be used in instances og TActivity" );
		}
		// Without any go-back transition no listener is added, so the activity finishes on back
		// press when no other listener is registered.
		if ( getFtoFGoBackTransitionInfo() != null || getRevealAnimInfo() != null || getVtoFGoBackTransitionInfo() != null || tv2Transition != null) {
			((TActivity)getActivity()).addbackPressedListener( backPressListener );
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		((TActivity)getActivity()).removebackPressedListener( backPressListener );
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		if ( onPreDrawListener != null ) {
			view.getViewTreeObserver().addOnPreDrawListener( onPreDrawListener );
		}
		// The entering reveal plays whenever reveal info is present, expanding from the stored
		// origin over the new view.
		RevealTransitionInfo rti = getRevealAnimInfo();
		if ( rti != null ) {
			final CircularRevealView crv = new CircularRevealView( getActivity(), createBitmapBasedOnInfo( rti ) );
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.addView( crv, view.getLayoutParams() );
			crv.initForEnterAnim( view, rti.getOriginX(), rti.getOriginY() );
		}
	}

	public void setOnPreDrawListener( ViewTreeObserver.OnPreDrawListener onPreDrawListener ) {
		this.onPreDrawListener = onPreDrawListener;
	}

	public void setTv2Transition(TV2TransitionInfo tv2Transition){
		this.tv2Transition = tv2Transition;
	}
}
