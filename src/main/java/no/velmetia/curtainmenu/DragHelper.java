package no.velmetia.curtainmenu;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Handles all the <del>crap</del>drag.
 *
 */
public class DragHelper {

	/**
	 * Left-edge zone as a fraction of width: at 1080 px, touches below 86.4 px skip the
	 * scrollable-child check.
	 */
	private final static float PERCENT_FOR_EDGE_SWIPE_DETECTION = 0.08f;
	/**
	 * Pixels of accumulated movement on either axis before the direction is locked.
	 */
	private final static int MIN_DRAG_DISTANCE_BEFORE_DIRECTION_LOCK = 26;

	private float lastX, lastY;
	private float xDistance, yDistance, xTouchDown;
	private boolean isScrollLocked = false;
	private boolean isVerticalLocked = false;

	private boolean isHorizontalScrollableChildLocked = false;
	
	public void calcDragDistance(MotionEvent ev){
		final float curX = ev.getX();
		final float curY = ev.getY();

		// Sums absolute steps, so back-and-forth motion counts towards the threshold.
		xDistance += Math.abs(curX - lastX);
		yDistance += Math.abs(curY - lastY);
		lastX = curX;
		lastY = curY;
	}
	
	public void checkForHorizontalScrollableView(MotionEvent event, ViewGroup aboveView,
			@SuppressWarnings("rawtypes") List<Class<?>> horizontalScrollableInstances) {
		if(event.getAction() == MotionEvent.ACTION_DOWN && !isLeftEdgeSwipe(event, aboveView) ){
			checkForHsV(aboveView, event, horizontalScrollableInstances );	
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			this.isHorizontalScrollableChildLocked = false;
		}
	}
	
	/**
	 * Sets the lock but never clears it, and keeps scanning after a hit; the return value is
	 * always false.
	 */
	private boolean checkForHsV(ViewGroup aboveView, MotionEvent event,
			@SuppressWarnings("rawtypes") List<Class<?>> horizontalScrollableInstances) {
		for (int i = 0; i < aboveView.getChildCount(); i++) {
			final View childAt = aboveView.getChildAt(i);
			Rect rectOnScreen = getRectOnScreen(childAt);

			if(isInstanceOfHorizontalScrollable(childAt, horizontalScrollableInstances) && rectOnScreen.contains((int)event.getX(), (int)event.getY())){
				this.isHorizontalScrollableChildLocked = true;
			}
			
			if (childAt instanceof ViewGroup) {
				checkForHsV((ViewGroup) childAt, event, horizontalScrollableInstances);
			}
		}
		return false;
	}

	public static Rect getRectOnScreen(final View view) {
		final Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		return r;
	}

	private boolean isInstanceOfHorizontalScrollable(View childAt,
			@SuppressWarnings("rawtypes") List<Class<?>> horizontalScrollableInstances) {
		for (Class<?> horizontalScrollableClass : horizontalScrollableInstances) {
			if(horizontalScrollableClass.isInstance(childAt)){
				return true;	
			}
		}
		return false;
	}

	/**
	 * Detects swipe from left edge
	 * @param event forwarded from dispatchTouchEvent in the parent view.
	 * @return true if swipe starts on outer left edge
	 */
	private boolean isLeftEdgeSwipe(MotionEvent event, ViewGroup aboveView) {
		return (event.getX() < aboveView.getWidth() * PERCENT_FOR_EDGE_SWIPE_DETECTION);
	}
	
	/**
	 * Locks out any swipe to the left on right edge of ABOVE_VIEW when menu is out
	 * @param curtainMenu 
	 * @param event to detect if users starts swipe on right edge
	 * @return always false
	 */
	public boolean handleRightEdgeLockWhenOpen(MotionEvent event, CurtainMenu curtainMenu, boolean isOpen) {
		// When open, a touch-down in the right 20% of the width starts a sideways swipe at once.
		if(isOpen && event.getAction() == MotionEvent.ACTION_DOWN  &&  event.getX() > curtainMenu.getWidth() * 0.8f){
			setScrollLocked(true);
			curtainMenu.startSidewaysSwipe(event);
		}

		// A gesture that stays within 26 px on both axes counts as a tap and closes the menu.
		if (isOpen && isScrollLocked  && event.getAction() == MotionEvent.ACTION_UP
				&&  !(xDistance > MIN_DRAG_DISTANCE_BEFORE_DIRECTION_LOCK || yDistance > MIN_DRAG_DISTANCE_BEFORE_DIRECTION_LOCK)) {
			registerClick(curtainMenu);						
		}


		return false;
	}

	private void registerClick(CurtainMenu curtainMenu) {
		curtainMenu.closeMenu();
	}
	
	public boolean isDraggedEnoughToDetermineDirection() {
		return (xDistance > MIN_DRAG_DISTANCE_BEFORE_DIRECTION_LOCK || yDistance > MIN_DRAG_DISTANCE_BEFORE_DIRECTION_LOCK) && !isScrollLocked;
	}

	public boolean isHorizontalScrollableChildLocked() {
		return isHorizontalScrollableChildLocked;
	}
	
	public boolean isScrollLocked() {
		return isScrollLocked;
	}
	
	public boolean isVerticalLocked() {
		return isVerticalLocked;
	}


	/**
	 * Also counts as vertical a leftward drag while closed or a rightward drag while open, so
	 * those go to the children.
	 */
	public boolean isverticalSwipe(MotionEvent event, boolean isOpen) {
		return xDistance < yDistance   // if its more swipe down or up, than sideways
				|| xTouchDown > event.getX() && !isOpen // closing
				|| xTouchDown < event.getX() &&  isOpen;// opening
	}

	/**
	 * Sets the distance of the swipe to zero on MotionEvendDown. 
	 * Also sets scrollLock to false, and sets the xTouchPosition to easily determine swipe direction/
	 * @param event forwarded from dispatchTouchEvent in the parent view
	 */
	public void resetDistanceOnTouchDown(MotionEvent event) {
		// isVerticalLocked is not reset here; it keeps its value until the next direction
		// decision.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			yDistance = xDistance = 0f;
			lastX = event.getX();
			lastY = event.getY();
			setScrollLocked(false);
			xTouchDown =  event.getX();
		}
	}
	public void setScrollLocked(boolean isScrollLocked) {
		this.isScrollLocked = isScrollLocked;
	}

	public void setVerticalLocked(boolean isVerticalLocked) {
		this.isVerticalLocked = isVerticalLocked;
	}


}
