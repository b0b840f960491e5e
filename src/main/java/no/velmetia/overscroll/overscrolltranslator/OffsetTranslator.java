package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * This translator makes the content in the scrollview  that you want to bounceback
 *  if you pull to the bottom of the scrolview.
 *
 */
public class OffsetTranslator implements OverscrollTranslator {

	private boolean isDisabled = false;

	@Override
	public void cancel(final float offset, ViewGroup scrollView) {
        // When disabled the reset is skipped too, so a translation applied before disabling stays.
        if (!isDisabled) {
			scrollView.setTranslationY(0);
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
			// The whole view moves by the offset; its children are not touched.
			scrollView.setTranslationY(offset);
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			scrollView.setTranslationY(offset);
		}
	}

}
