/*
 * Tilts the scroll view around its X axis by offset/110 degrees while moving it a third of the
 * offset. The top and bottom pulls differ only in pivot height and in the top pull shifting the
 * first child sideways. cancel undoes the translation, the rotation and that shift.
 */
package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * Tilts the view around the X axis while overscrolling; on top pulls the
 * first child is moved aside by the view's width.
 */
public class SectionListFlipXTranslator implements OverscrollTranslator {

	private boolean isDisabled = false;


	@Override
	public void cancel(final float offset, ViewGroup scrollView) {
        if (!isDisabled) {
			scrollView.setTranslationY(0);
			scrollView.setRotationX(0);
			if (scrollView.getChildCount() != 0) {
				scrollView.getChildAt(0).setX(0);
			}
		}
	}

	@Override
	public boolean doesCustomDrawing() {
		return false;
	}

	@Override
	public void draw(final Canvas canvas) {
		// Draw your custom stuff
	}

	@Override
	public void setDisabled(boolean _disabled) {
		isDisabled = _disabled;
	}

	@Override
	public void translatBottom(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			// The pivot is 10% down from the top for bottom pulls; for example, an offset of 55
			// gives 18.3 px of movement and a 0.5° tilt.
			scrollView.setPivotY(scrollView.getMeasuredHeight() * .1f);
			scrollView.setPivotX(scrollView.getMeasuredWidth() / 2);
			scrollView.setTranslationY(offset / 3);
			scrollView.setRotationX(offset / 110);
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			if (scrollView.getChildCount() != 0) {
				// Puts the first child one view width to the right; cancel sets its X back to 0.
				scrollView.getChildAt(0).setX(scrollView.getWidth());
			}
			// The pivot is 90% down for top pulls, so the tilt hinges near the bottom edge.
			scrollView.setPivotY(scrollView.getMeasuredHeight() * .9f);
			scrollView.setPivotX(scrollView.getMeasuredWidth() / 2);
			scrollView.setTranslationY(offset / 3);
			scrollView.setRotationX(offset / 110);

		}

	}

}
