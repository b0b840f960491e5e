package no.velmetia.curtainmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates the curtain from the last touch position to open or shut, decided by the direction of
 * the last swipe, and tells the CurtainClosedListeners when it has shut.
 */
public class SnapToPositionAnimHelper {

	/** Open position of the curtain edge as a fraction of the width, inside the right-edge grab zone. */
	private static final float OPEN_POSITION = 0.88f;

	private final CurtainMenu curtainMenu;
	private final List<CurtainClosedListener> curtainClosedListeners = new ArrayList<CurtainClosedListener>();
	private ValueAnimator snapAnimator;

	public interface CurtainClosedListener {
		public void onCurtainClosed();
	}

	public SnapToPositionAnimHelper(CurtainMenu curtainMenu) {
		this.curtainMenu = curtainMenu;
	}

	public void addCurtainClosedListener(CurtainClosedListener curtainClosedListener) {
		curtainClosedListeners.add(curtainClosedListener);
	}

	public void removeCurtainClosedListener(CurtainClosedListener curtainClosedListener) {
		curtainClosedListeners.remove(curtainClosedListener);
	}

	public void snapToPosition() {
		snapToPosition(new DecelerateInterpolator());
	}

	/**
	 * Swiping right opens the curtain, anything else shuts it. The run takes 200 ms plus up to
	 * 300 ms for the distance left.
	 */
	public void snapToPosition(TimeInterpolator interpolator) {
		if (snapAnimator != null) {
			snapAnimator.cancel();
		}
		final boolean opening = curtainMenu.isSwipingInRightDirection();
		final float width = Math.max(1, curtainMenu.getWidth());
		final float from = curtainMenu.getLastTouchX();
		final float to = opening ? width * OPEN_POSITION : 0f;

		final CurtainCloth curtain = curtainMenu.getCurtain();
		if (curtain != null) {
			curtain.setSettling(true);
		}
		final ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(200 + (long) (300 * Math.min(1f, Math.abs(to - from) / width)));
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				curtainMenu.setLastTouchX((Float) animation.getAnimatedValue());
				if (curtain != null) {
					curtain.setClothOpenedToRight(Math.max(0.01f, curtainMenu.getLastTouchX()), curtainMenu.getLastTouchY());
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (snapAnimator == animator) {
					snapAnimator = null;
				}
				if (!cancelled && !opening) {
					for (CurtainClosedListener listener : new ArrayList<CurtainClosedListener>(curtainClosedListeners)) {
						listener.onCurtainClosed();
					}
				}
			}
		});
		snapAnimator = animator;
		animator.start();
	}
}
