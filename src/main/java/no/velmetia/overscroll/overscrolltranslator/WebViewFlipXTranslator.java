package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * Tilts the whole view around the X axis while overscrolling, like SectionListFlipXTranslator
 * but without moving the first child aside.
 */
public class WebViewFlipXTranslator implements OverscrollTranslator {

	private boolean isDisabled = false;

	@Override
	public void cancel(final float offset, ViewGroup scrollView) {
		if (!isDisabled) {
			scrollView.setTranslationY(0);
			scrollView.setRotationX(0);
		}
	}

	@Override
	public boolean doesCustomDrawing() {
		return false;
	}

	@Override
	public void draw(final Canvas canvas) {
	}

	@Override
	public void setDisabled(boolean _disabled) {
		isDisabled = _disabled;
	}

	@Override
	public void translatBottom(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			// Bottom pulls pivot near the top (10% of height) and top pulls near the bottom (90%).
			tilt(offset, scrollView, .1f);
		}
	}

	@Override
	public void translatTop(final float offset, final ViewGroup scrollView) {
		if (!isDisabled) {
			tilt(offset, scrollView, .9f);
		}
	}

	private void tilt(final float offset, final ViewGroup scrollView, float pivotFraction) {
		scrollView.setPivotY(scrollView.getMeasuredHeight() * pivotFraction);
		scrollView.setPivotX(scrollView.getMeasuredWidth() / 2);
		scrollView.setTranslationY(offset / 3);
		scrollView.setRotationX(offset / 110);
	}

}
