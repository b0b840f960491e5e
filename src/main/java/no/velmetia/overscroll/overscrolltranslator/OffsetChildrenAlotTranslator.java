/*
 * Moves the whole scroll view vertically by the offset and shifts its children back in steps of a
 * quarter offset, so the content spreads out as it is pulled. cancel resets only the scroll view,
 * not its children.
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
public class OffsetChildrenAlotTranslator implements OverscrollTranslator {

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
			// Only the last five children at most are touched. With an offset of 40 and 3
			// children, child 2 gets 0, child 1 gets -10 and child 0 gets -20. With no children,
			// the loop is skipped.
			final int lastIndex = Math.min(4, scrollView.getChildCount() - 1);
			for (int i = lastIndex; i >= 0; i--) {
				scrollView.getChildAt(i).setTranslationY(-distanceToMove);
				distanceToMove += offset / 4f;
			}
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			scrollView.setTranslationY(offset);
			float distanceToMove = 0;
			// Child i gets -i × offset/4, so with offset 40 a fifth child ends back at its resting
			// place.
			for (int i = 0; i < scrollView.getChildCount(); i++) {
				scrollView.getChildAt(i).setTranslationY(-distanceToMove);
				distanceToMove += offset / 4f;
			}
		}

	}
}
