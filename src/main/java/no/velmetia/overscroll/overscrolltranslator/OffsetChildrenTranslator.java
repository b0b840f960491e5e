/*
 * Moves the whole scroll view vertically by the offset and shifts the children back by an extra
 * eleventh of the offset per child, so spacing grows with the pull. cancel resets only the scroll
 * view.
 */
package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * This translator offsets the content  along with the incrementing the 
 * margin downward, like oldschool overscroll.
 * 
 *
 */
public class OffsetChildrenTranslator implements OverscrollTranslator {

	private boolean isDisabled = false;

	@Override
	public void cancel(final float offset, ViewGroup scrollView) {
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
			scrollView.setTranslationY(offset);
			float distanceToMove = 0;
			// Counted from the last child, so the child nearest the bottom moves the full offset.
			// With offset 44 and 3 children, the shifts are 0, -4 and -8.
			for (int i = scrollView.getChildCount() - 1; i >= 0; i--) {
				scrollView.getChildAt(i).setTranslationY(-distanceToMove);
				distanceToMove += offset / 11f;
			}
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			scrollView.setTranslationY(offset);
			float distanceToMove = 0;
			// Counted from the first child, which moves the full offset while each later child
			// lags a further offset/11.
			for (int i = 0; i < scrollView.getChildCount(); i++) {
				scrollView.getChildAt(i).setTranslationY(-distanceToMove);
				distanceToMove += offset / 11f;
			}
		}
	}
}
