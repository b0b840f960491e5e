/*
 * A FrameLayout whose layout pass can be switched off with setSuppressLayout, so children keep
 * their current positions while the flag is set.
 */
package no.velmetia.transition;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SuppressFrameLayout extends FrameLayout {

	private boolean suppressLayout = false;

	public SuppressFrameLayout( Context context ) {
		super( context );
	}

	public SuppressFrameLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public SuppressFrameLayout( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	public boolean isSuppressLayout() {
		return suppressLayout;
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		// While suppressed, children are not laid out, even if the frame's bounds changed;
		// clearing the flag only takes effect on a later layout pass.
		if ( !suppressLayout ) {
			super.onLayout( changed, l, t, r, b );
		}
	}

	public void setSuppressLayout( boolean suppressLayout ) {
		this.suppressLayout = suppressLayout;
	}
}
