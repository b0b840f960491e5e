/*
 * Base activity that wraps every content view in a SuppressFrameLayout and keeps an animating
 * flag; pauseLayout and resumeLayout set layout suppression and that flag together. While
 * animating, touches are swallowed and back presses ignored; otherwise back presses go to
 * registered listeners or finish the activity.
 */
package no.velmetia.transition;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public abstract class TActivity extends Activity {

	public interface BackPressListener {

		void onBackPressed();
	}
	private boolean animating;

	private SuppressFrameLayout suppressFrameLayout;

	private ArrayList<BackPressListener> backPressListeners = new ArrayList<BackPressListener>();

	public void addbackPressedListener( BackPressListener listener ) {
		backPressListeners.add( listener );
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		// Returning true marks the event as consumed, so no view receives touches while animating
		// is set.
		return animating ? true : super.dispatchTouchEvent( ev );
	}

	public SuppressFrameLayout getSuppressFrameLayout() {
		return suppressFrameLayout;
	}

	/**
	 * Throws NullPointerException until one of the setContentView overloads has run, since the
	 * wrapper is created only there.
	 */
	public boolean isLayoutSuppressed() {
		return suppressFrameLayout.isSuppressLayout();
	}

	@Override
	public void onBackPressed() {
		if ( !animating ) {
			// Registered listeners take over back handling entirely: finish is called only when
			// the list is empty.
			if ( backPressListeners.size() != 0 ) {
				for ( BackPressListener listener : backPressListeners ) {
					listener.onBackPressed();
				}
			} else {
				finish();
			}
		}
	}

	public void pauseLayout() {
		suppressFrameLayout.setSuppressLayout( true );
		setAnimating( true );
	}

	public void removebackPressedListener( BackPressListener listener ) {
		backPressListeners.remove( listener );
	}

	public void resumeLayout() {
		suppressFrameLayout.setSuppressLayout( false );
		setAnimating( false );
	}

	public void setAnimating( boolean animating ) {
		this.animating = animating;
	}

	@Override
	public void setContentView( int layoutResID ) {
		suppressFrameLayout = new SuppressFrameLayout( this );
		// Inflated with a null parent, so the XML root's layout params are not applied;
		// MATCH_PARENT params are given below instead.
		View v = LayoutInflater.from( TActivity.this ).inflate( layoutResID, null, false );
		suppressFrameLayout.addView( v, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		setContentView( suppressFrameLayout );
	}

	@Override
	public void setContentView( View view ) {
		suppressFrameLayout = new SuppressFrameLayout( this );
		suppressFrameLayout.addView( view, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		super.setContentView( suppressFrameLayout );
	}
}
