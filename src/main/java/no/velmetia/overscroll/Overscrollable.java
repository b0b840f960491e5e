/*
 * Contract for views with edge overscroll: separate top and bottom pull callbacks receive a float
 * amount, plus setters for both bounds and a single release listener.
 */
package no.velmetia.overscroll;

public interface Overscrollable {


	public interface OnBottomPullListener {
		void onPull(final float bottomOverscroll);
	}


	public interface OnTopPullListener {
		void onPull(final float topOverscroll);
	}

	public interface OnPullReleaseListener{
		public void onPullRelease(float overscroll);
	}


	void setMaxBounceBounds(float maxBounceBounds);

	void setMaxOverscrollBounds(float max);

	void setOnBottomPullListener(OnBottomPullListener onBottomPullListener);

	void setOnTopPullListener(OnTopPullListener onTopPullListener);

	void setOnPullReleaseListener(OnPullReleaseListener onPullReleaseListener);

}
