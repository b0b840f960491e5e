/*
 * Slides the scroll view sideways by the offset and turns each child of its first child around its
 * own Y axis. The top and bottom pulls do the same thing, and cancel resets only the sideways
 * slide.
 */
package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

public class HorizontalFlipXTranslator implements OverscrollTranslator {

	/**
	 * While true, every method that changes views does nothing.
	 */
	private boolean isDisabled = false;

	@Override
	public void cancel(final float offset, ViewGroup scrollView) {
		if (!isDisabled) {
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
			scrollView.setTranslationX(offset);
			// Clipping is turned off on both levels so that rotated children can draw outside
			// their parents.
			if (scrollView.getChildCount() != 0) {
				scrollView.setClipChildren(false);
				// Assumes the first child is a ViewGroup; any other view type makes this cast
				// throw.
				ViewGroup childLayout = (ViewGroup) scrollView.getChildAt(0);
				childLayout.setClipChildren(false);
				float scale = childLayout.getResources().getDisplayMetrics().density;
				// 1400 dp in pixels, for example 2800 px at density 2, which keeps the 3D rotation
				// from looking too strong.
				float defaultCameraDistance = 1400 * scale;
				for (int i = 0; i < childLayout.getChildCount(); i++) {
					childLayout.getChildAt(i).setCameraDistance(defaultCameraDistance);
                    childLayout.getChildAt(i).setPivotX(childLayout.getChildAt(i).getWidth() / 2);
					// Each child pivots at its horizontal centre and near its bottom edge.
					childLayout.getChildAt(i).setPivotY(childLayout.getChildAt(i).getHeight() * .95f);
					// The angle is offset/5 degrees with the sign flipped, so an offset of 50
					// gives -10°.
					childLayout.getChildAt(i).setRotationY(-offset / 5);
				}

			}
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			scrollView.setTranslationX(offset);
			if (scrollView.getChildCount() != 0) {

				scrollView.setClipChildren(false);
				ViewGroup childLayout = (ViewGroup) scrollView.getChildAt(0);
				childLayout.setClipChildren(false);

				float scale = childLayout.getResources().getDisplayMetrics().density;
				float defaultCameraDistance = 1400 * scale;
				for (int i = 0; i < childLayout.getChildCount(); i++) {
					childLayout.getChildAt(i).setCameraDistance(defaultCameraDistance);
					childLayout.getChildAt(i).setPivotX(childLayout.getChildAt(i).getWidth() / 2);
					childLayout.getChildAt(i).setPivotY(childLayout.getChildAt(i).getHeight() * .95f);
					childLayout.getChildAt(i).setRotationY(-offset / 5);
				}

			}
		}
	}

}
