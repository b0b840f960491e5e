/*
 * A FrameLayout that reports whether its content seems to have changed since the last change was
 * recorded. hasContentChanged walks every descendant depth-first and records each one's global
 * visible rect and alpha, then compares that list with the saved one. A dirty leaf, a different
 * count, or any differing rect or alpha counts as a change, and only then is the new list saved.
 */
package no.velmetia.curtainmenu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObservableView extends FrameLayout{

	List<Pair<Rect, Float>> lastChildStates = new ArrayList<Pair<Rect, Float>>();
	
	public ObservableView(Context context) {
		super(context);
	}

	public ObservableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only leaf views are asked isDirty; a ViewGroup counts as dirty through its descendants.
	 */
	private boolean checkForDirtyChild(ViewGroup vg, List<Pair<Rect, Float>> states) {
		boolean isDirty = false;
		for (int i = 0; i < vg.getChildCount(); i++) {
			final View childAt = vg.getChildAt(i);
			Rect r = getRectOnScreen(childAt);
			states.add(new Pair<Rect, Float>(r, childAt.getAlpha()));
			
			if (childAt instanceof ViewGroup) {
				if (checkForDirtyChild((ViewGroup) childAt, states)) {
					isDirty = true;
				}
			} else {
				// True if some child is dirty; all states are still collected
				if (childAt.isDirty()) {
					isDirty = true;
				}
			}
		}
		return isDirty;
	}
	
	/** 
	 * Check is the number of children has changed
	 * @param list
	 * @return
	 */
	private boolean hasChildCountChanged(List<Pair<Rect, Float>> list) {
		// Checked before childPositionOrAlphaHasChanges, which indexes the old list by position
		// and relies on both lists having the same size; the short-circuit order in
		// hasContentChanged gives that guarantee.
		return list.size() != lastChildStates.size();
	}

	private boolean childPositionOrAlphaHasChanges(List<Pair<Rect, Float>> list) {
		Iterator<Pair<Rect, Float>> newList = list.iterator();
		int index = 0;
		while (newList.hasNext()) {
			Pair<Rect, Float> newState = newList.next();
			Pair<Rect, Float> oldState = lastChildStates.get((index++));
			
			if(!rectIsSame(newState.first, oldState.first)){
				return true;
			}
			// Alpha is compared with Float.equals, so the values must match exactly.
			if(!newState.second.equals(oldState.second)){
				return true;
			}
		}
		return false;
	}
	
	private Rect getRectOnScreen(final View view) {
		final Rect r = new Rect();
		view.getGlobalVisibleRect(r, new Point(-2 * (getWidth()), 0));
		return r;
	}
	
	private boolean rectIsSame(Rect r1, Rect r2) {
		return (r1.left == r2.left && r1.right == r2.right && r1.bottom == r2.bottom && r1.top == r2.top);
	}
	
	/**
	 * The first call compares against an empty list, so any child reports a change, while an empty
	 * view reports none.
	 */
	public boolean hasContentChanged() {
		List<Pair<Rect, Float>> newStates = new ArrayList<Pair<Rect,Float>>();
		if ( checkForDirtyChild(this, newStates) 
				|| hasChildCountChanged(newStates) 
				|| childPositionOrAlphaHasChanges(newStates)){
			// Saved only on a change, so calls that find no change leave the saved list as it was.
			lastChildStates = newStates;
			return true;
		}
		return false;
	}
}
