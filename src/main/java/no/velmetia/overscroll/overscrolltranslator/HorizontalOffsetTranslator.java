package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * This translator makes the view content slid left or right when scrolled to
 * the bottom or top.
 * 
 */
public class HorizontalOffsetTranslator implements OverscrollTranslator {

	private boolean isDisabled = false;

	@Override
	public void cancel(final float offset, ViewGroup scrollView) {
		if (!isDisabled) {
			// A disabled translator skips the reset as well. The offset argument is ignored.
			scrollView.setTranslationX(0);
		}
	}

	@Override
	public boolean doesCustomDrawing() {
		return false;
	}

	@Override
	public void draw(final Canvas canvas) {
		// Draw the edge effect here it needed.
	}

	@Override
	public void setDisabled(boolean _disabled) {
		isDisabled = _disabled;
	}

	@Override
	public void translatBottom(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			// The vertical pull is applied horizontally: a positive offset shifts the view right,
			// a negative one left.
			scrollView.setTranslationX(offset);
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			scrollView.setTranslationX(offset);
		}
	}

}
