/*
 * A FrameLayout that stacks a behind container and an observable above container, plus a curtain
 * view added after the first layout, and lets the user pull the curtain sideways to reveal the
 * behind content. Every touch passes through dispatchTouchEvent, which feeds a DragHelper to
 * measure travel and decide the direction once per gesture. A sideways drag is routed to
 * internalTouch, which starts the pull on down, moves the cloth on move and hands release to the
 * snap animation helper. The isOpen flag is shared by the touch, draw and close paths. The curtain
 * only exists after onLayout, so methods that use it need a first layout.
 */
package no.velmetia.curtainmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CurtainMenu extends FrameLayout{

	public static final int ABOVE_VIEW_ID = 111222333;
	private final static int BEHIND_VIEW_ID = 222333111;
	
	/**
	 * Direction of the latest horizontal move, updated by internalTouch and set directly by
	 * openMenu (right) and closeMenu (left) before they snap.
	 */
	private boolean isSwipingInRightDirection;
	
	/**
	 * Previous x seen by internalTouch, compared with the current x to update the direction; it
	 * can also be set through setLastTouchX.
	 */
	private float lastTouchX = 100f;
	float lastTouchY = 100f;
	
	private boolean isOpen = false;

	private FrameLayout behindView;	
	private ObservableView aboveView;
	private CurtainCloth curtain; 
	/**
	 * Canvas over the curtain bitmap, made in creatCurtainBitmap and handed to the curtain in
	 * onLayout.
	 */
	private Canvas curtainCanvas;

	private DragHelper dragHelper = new DragHelper();
	
	private SnapToPositionAnimHelper snapToPositionAnimHelper;

	/**
	 * Classes whose instances lock out the pull when a down lands on them, checked through
	 * DragHelper; init registers HorizontalScrollView and ViewPager, and callers can add more.
	 */
	@SuppressWarnings("rawtypes")
	private List<Class<?>> horizontalScrollableInstances = new ArrayList<Class<?>>();
	private boolean slidingEnabled = true;
	
	@SuppressWarnings("unused")
	private OnCurtainPullStartListener onCurtainPullStartListener; 
	
	public CurtainMenu(Context context) {
		super(context);
		init();
	}
	
	public CurtainMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public CurtainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private Bitmap creatCurtainBitmap(int w, int h) {
		// The bitmap is half size in each axis, e.g. 1080x1920 gives 540x960.
		Bitmap curtainBitmap = Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ARGB_8888);
		curtainCanvas = new Canvas(curtainBitmap);
		return curtainBitmap;
	}

	/**
	 * Scratch objects reused by inViewBounds, so hit testing allocates nothing per child.
	 */
	Rect outRect = new Rect();
	int[] location = new int[2];

	/**
	 * Compares a raw screen point with the view's box on screen: the local rect 0,0,width,height
	 * is shifted by the screen location, so a 200x100 view at screen 50,300 matches x 50..249 and
	 * y 300..399.
	 */
	private boolean inViewBounds(View view, int x, int y){
		outRect.set(0, 0, view.getWidth(), view.getHeight());
		view.getLocationOnScreen(location);
		outRect.offset(location[0], location[1]);
		return outRect.contains(x, y);
	}
	
	/** Initializes the views
	 * 
	 */
	private void init() {
		// behindView is added before aboveView so the above view draws over it; the curtain is
		// added later in onLayout, on top of both.
		behindView = new FrameLayout(getContext());
		aboveView = new ObservableView(getContext());
		addView(behindView);
		addView(aboveView);
		snapToPositionAnimHelper = new SnapToPositionAnimHelper(this);
		// Fixed ids let setFragmentAbove and setFragmentBehind target these containers in fragment
		// transactions.
		behindView.setId(BEHIND_VIEW_ID);
		aboveView.setId(ABOVE_VIEW_ID);
		snapToPositionAnimHelper.addCurtainClosedListener(getCurtainCLosedListener());
		addHorizontalScrollableInstance(HorizontalScrollView.class);
		addHorizontalScrollableInstance(ViewPager.class);
	}
	
	
	/**
	 * Checks only the view type; this list is separate from the configurable class list that
	 * DragHelper uses.
	 */
	private boolean isSlideableViewFocused(View view) {
		if(view instanceof Switch){
			return true;
		}
		if(view instanceof SeekBar){
			return true;
		}
		if(view instanceof HorizontalScrollView){
			return true;
		}
		if(view instanceof ViewPager){
			return true;
		}
				
		return false;
	}

	/**
	 * Set on down when the raw point lands on a sliding widget anywhere in the above view, and
	 * cleared on up; while set, the gesture is treated as vertical and goes to the children.
	 */
	boolean isLockedDueToTouchSideScrollingView = false;
	private void lockIfSidescrollViewIsTouched(MotionEvent event) {
	      // Raw coordinates are used because inViewBounds compares against screen positions.
	      int X = (int)event.getRawX();
	      int Y = (int)event.getRawY();
		  if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isLockedDueToTouchSideScrollingView = isToucDownInsideHorizontalScrollableView(aboveView, X, Y);
			}
			
			if(event.getAction() == MotionEvent.ACTION_UP){
				isLockedDueToTouchSideScrollingView = false;
			}
	}

	/**
	 * Hides the curtain and clears isOpen; invalidate makes dispatchDraw go back to drawing every
	 * child, including the above view.
	 */
	private void setToClosedState() {
		curtain.setVisibility(View.GONE);
		isOpen = false;
		invalidate();
	}

	
	private void startCurtainPull() {
		// The listener fires only when aboveView sits at x 0, that is, when the pull starts from
		// the closed position.
		if(onCurtainPullStartListener != null  && aboveView.getX() == 0){
			onCurtainPullStartListener.onPullStart();
		}
		curtain.setSettling(false);
		curtain.printCurtain();
		curtain.setVisibility(VISIBLE);
		// Moves aboveView two widths to the right while open; onCurtainClosed puts it back at 0.
		aboveView.setX(getWidth()*2);
		behindView.setVisibility(VISIBLE);
		isOpen = true;
		invalidate();
	}

	public void addCurtainClosedListener(SnapToPositionAnimHelper.CurtainClosedListener curtainClosedListener) {
		snapToPositionAnimHelper.addCurtainClosedListener(curtainClosedListener );
	}
	
	@SuppressWarnings("rawtypes")
	public void addHorizontalScrollableInstance(Class clazz) {
		horizontalScrollableInstances.add(clazz);
	}
	
	public void closeMenu() {
		isSwipingInRightDirection = false;		
		snapToPositionAnimHelper.snapToPosition(new AccelerateDecelerateInterpolator());
	}
		
	 /*  
	  * dispatchDraw na super hindrer at FrameLayouten tegner barn.
	  * (non-Javadoc)
	  * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
	  */

	@Override
	protected void dispatchDraw(Canvas canvas) {		
		// During a fade to white every child draws as usual; while open only behindView and the
		// curtain draw, so aboveView is skipped; when closed, super draws all children while the
		// curtain is GONE.
		if(curtain.isFadingToWhite()){
			super.dispatchDraw(canvas);
		} else if (isOpen){
			drawChild(canvas, behindView, getDrawingTime());
			drawChild(canvas, curtain, getDrawingTime());
		} else {
			super.dispatchDraw(canvas);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {	
		// While sliding is enabled the event always counts as consumed, whatever the children
		// return.
		boolean result = true;
		if(slidingEnabled){
			// disables menu-pull when touching a sidescrolling view
			lockIfSidescrollViewIsTouched(event);
			
			// Order matters: distances are reset on down before they are accumulated, and the
			// right-edge check needs the current totals to tell a tap from a drag.
			dragHelper.resetDistanceOnTouchDown(event);

			dragHelper.calcDragDistance(event);

			dragHelper.handleRightEdgeLockWhenOpen(event, this, isOpen);

			
			// The direction is decided once per gesture, after more than 26 px of travel on either
			// axis; setting the scroll lock stops isDraggedEnoughToDetermineDirection from firing
			// again until the next down.
			if(!dragHelper.isHorizontalScrollableChildLocked() && dragHelper.isDraggedEnoughToDetermineDirection()){	
				dragHelper.setScrollLocked(true);
				// Vertical means mostly vertical travel, a drag to the left while closed, a drag
				// to the right while open, or a down on a sliding widget.
				if (dragHelper.isverticalSwipe(event, isOpen) || isLockedDueToTouchSideScrollingView) {
					dragHelper.setVerticalLocked(true);	
				} else{
					startSidewaysSwipe(event);
				}
			} 

			// Events go to the curtain only for a decided sideways drag with no lock from a
			// scrollable child or sliding widget; all others reach the children.
			if (dragHelper.isScrollLocked() && !dragHelper.isVerticalLocked() && !dragHelper.isHorizontalScrollableChildLocked() && !isLockedDueToTouchSideScrollingView) {
				internalTouch(event);
			} else {
				super.dispatchTouchEvent(event);	
			}

			// Scrollable children are checked only while closed; a down may set DragHelper's child
			// lock, which holds until up or cancel.
			if(!isOpen){
				dragHelper.checkForHorizontalScrollableView(event, aboveView, horizontalScrollableInstances);	
			}
		} else {
			result = super.dispatchTouchEvent(event);	
		}
		return result;		
	}



	/**
	 * Closes an open menu, then runs the curtain's fade to white; when that ends, the curtain
	 * alpha goes from 1 to 0 over 300 ms, and afterwards alpha is reset to 1 and the closed state
	 * is set, so the next pull starts opaque.
	 */
	public void fadeOutAndIn() {
		if(isOpen){
			closeMenu();
		}
		
		curtain.fadToWhite(new AnimatorListenerAdapter() {
			
			public void onAnimationEnd(Animator animation) {
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat (curtain, View.ALPHA, 1f, 0f).setDuration(300);
				fadeAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						curtain.setAlpha(1f);
						curtain.endFadeToWhite();
					
						setToClosedState();
					}
				});
				fadeAnimator.setInterpolator(new AccelerateInterpolator(1.3f));
				fadeAnimator.start();
				invalidate();

			};
		});
		
		
	}
	
	public CurtainCloth getCurtain() {
		return curtain;
	}
	
	/** Returns the CursinClosedListener
	 *
	 */
	public SnapToPositionAnimHelper.CurtainClosedListener getCurtainCLosedListener() {
		
		// Each call returns a new listener, and init registers one. setToClosedState is skipped
		// during a fade to white because the fade's own end callback calls it.
		return new SnapToPositionAnimHelper.CurtainClosedListener() {
			
			@Override
			public void onCurtainClosed() {
				aboveView.setX(0);
				behindView.setVisibility(GONE);

				if(!curtain.isFadingToWhite()){
					setToClosedState();
				}
				
			}
		};
	}

	public float getLastTouchX() {
		return lastTouchX;
	}

	public float getLastTouchY() {
		return lastTouchY;
	}


	
	/**
	 * Internaltouch handles the moment the user is dragging to pull the curtain
	 * @param event forwarded from dispatchTouchEvent
	 * @return should always return true;
	 */
	public boolean internalTouch(MotionEvent event) {
		// Uses view-local x; a move that keeps the same x leaves the previous direction in place,
		// and one from 100 to 120 sets the direction to rightward.
		float x = event.getX();
	

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startCurtainPull();

		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			snapToPositionAnimHelper.snapToPosition();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// x is clamped to at least 0.01, so dragging to or past the left edge, e.g. to -15,
			// passes 0.01.
			curtain.setClothOpenedToRight(Math.max(0.01f, event.getX()), event.getY());
			if(lastTouchX != x){

				if(x > lastTouchX){
					isSwipingInRightDirection  = true;
				} else{
					isSwipingInRightDirection  = false;
				}
			}
		}

	
		// Updated for every action, including down, so the first move compares against the down
		// position.
		lastTouchX = x;

		return true;
	}
	
	public boolean isOpened() {
		return isOpen;
	}


	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public boolean isSwipingInRightDirection() {
		return isSwipingInRightDirection;
	}

	/**
	 * Depth-first over all descendants: returns true for the first child whose screen box holds
	 * the point and whose type is a sliding widget, and descends into ViewGroups that do not
	 * match.
	 */
	boolean isToucDownInsideHorizontalScrollableView(ViewGroup view, int x, int y) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View childAt = view.getChildAt(i);
			
			if(inViewBounds(childAt, x, y) && isSlideableViewFocused(childAt)){
				return true;
			}
			if (childAt instanceof ViewGroup) {
				if(isToucDownInsideHorizontalScrollableView((ViewGroup) childAt, x, y)){
					return true;
				};
			}
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Built once, on first layout, because the bitmap needs the layout size; later size
		// changes keep the first bitmap. It is added last so it sits above both containers, and it
		// starts GONE.
		if(curtain==null){
			curtain  = new CurtainCloth(creatCurtainBitmap(r - l, b - t), getContext());
			curtain.setAboveView(aboveView);
			curtain.setCurtainCanvas(curtainCanvas);
			addView(curtain);
			curtain.setVisibility(GONE);
		}
	}

	/**
	 * Starts the pull as a touch down would and snaps with a doubled cosine ease; the posted
	 * printCurtain runs again on a later pass of the message loop, after this call returns.
	 */
	public void openMenu() {
		startCurtainPull();
		isSwipingInRightDirection = true;
		snapToPositionAnimHelper.snapToPosition(new ExtraAccelerateDecelereateInterpolator(2));
		post(new Runnable() {
			@Override
			public void run() {
				curtain.printCurtain();
			}
		});
	}

	public void removeCurtainClosedListener(SnapToPositionAnimHelper.CurtainClosedListener curtainClosedListener) {
		snapToPositionAnimHelper.removeCurtainClosedListener(curtainClosedListener );
	}

	public void setFragmentAbove(final Fragment fragment, final String tag) {
		if(getContext() instanceof Activity){
			
			FragmentTransaction ft = ((Activity)getContext()).getFragmentManager().beginTransaction();
			
			ft.replace(ABOVE_VIEW_ID, fragment, tag);
			
			// Fragment commits are asynchronous, so the child count shows the state before this
			// transaction; the first fragment gets no back stack entry, and later replacements are
			// added to it.
			if(aboveView.getChildCount() == 0){
				ft.commit();
			} else{
				ft.addToBackStack(null).commit();
			}
			
			if(isOpen){
				closeMenu();
			}
		} else {
			throw new IllegalStateException("The parent context of curtain menu need to be an Activity");
			
		}
	}

	/**
	 * behindView is hidden after the replace; startCurtainPull shows it again when a pull begins.
	 */
	public void setFragmentBehind(final Fragment fragment) {
		if(getContext() instanceof Activity){
			((Activity)getContext()).getFragmentManager().beginTransaction()
			.replace(BEHIND_VIEW_ID, fragment).commit();
			behindView.setVisibility(View.GONE);
		} else{
			throw new IllegalStateException("The parent context of curtain menu need to be an Activity");
		}
	}
	
	/**
	 * The context is cast to Activity without a check, so it must be one. The above fragment is
	 * swapped only after the fade to white ends, then the curtain fades out and closes as in
	 * fadeOutAndIn.
	 */
	public void setFragmentFaded(final Fragment fragment, final String tag) {
		
		if(isOpen){
			closeMenu();
		}
		
		curtain.fadToWhite(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				FragmentTransaction ft = ((Activity)getContext()).getFragmentManager()
					.beginTransaction()
					.replace(ABOVE_VIEW_ID, fragment, tag);
				
				if(aboveView.getChildCount() == 0){
					ft.commit();
				} else{
					ft.addToBackStack(null).commit();					
				}
				
				
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat (curtain, View.ALPHA, 1f, 0f)
						.setDuration(300);
				fadeAnimator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						curtain.setAlpha(1f);
						curtain.endFadeToWhite();
						setToClosedState();
					}
				});
				
				fadeAnimator.setInterpolator(new AccelerateInterpolator(1.3f));
				fadeAnimator.start();
				invalidate();
			}
		});
		
	}

	/**
	 * A null argument throws NullPointerException on unboxing.
	 */
	public void setLastTouchX(Float lastX) {
		lastTouchX = lastX;	
	}

	public void setLastTouchY(Float lastY) {
		lastTouchY = lastY;
	}

	public void setOnCurtainPullStartListener(OnCurtainPullStartListener onCurtainPullStartListener) {
		this.onCurtainPullStartListener = onCurtainPullStartListener;
	}

	public void setSlidingEnabled(boolean menuPullEnabled) {
		this.slidingEnabled = menuPullEnabled;
	}

	/**
	 * Sends the children a CANCEL so they drop the gesture, then relabels the same event as DOWN
	 * and passes it to internalTouch, which starts the pull at the current point. The event object
	 * is changed in place, so the caller sees DOWN afterwards. DragHelper also calls this on a
	 * down at the right edge while open.
	 */
	void startSidewaysSwipe(MotionEvent event ) {
		dragHelper.setVerticalLocked(false);
		event.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(event);
		event.setAction(MotionEvent.ACTION_DOWN);
		internalTouch(event);
	}
	
	public void toggelMenu() {
		if(isOpen){
			closeMenu();
		} else{
			openMenu();
		}
		
	}

	/**
	 * Fired by startCurtainPull when a pull starts from the closed position.
	 */
	public interface OnCurtainPullStartListener {
		public void onPullStart();
	}
}
