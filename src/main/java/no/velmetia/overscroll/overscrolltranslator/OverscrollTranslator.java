package no.velmetia.overscroll.overscrolltranslator;

import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * OverscrollWebView calls translatTop or translatBottom while pulling and cancel when the pull
 * resets. draw is called from onDraw only while an overscroll is active.
 */
public interface OverscrollTranslator {

    /**
     * Reset the translations (typically at 0 on bounce back).
     */
	public void cancel(float offset, ViewGroup scrollView);

    /**
     * Return true if this translator uses custom drawing in onDraw.
     */
	public boolean doesCustomDrawing();

    /**
     * Custom drawing in onDraw.
     */
	public void draw(final Canvas canvas);

    /**
     * Disable this translator.
     */
	public void setDisabled(boolean disabled);

    /**
     * Apply the bottom overscoll translations to the scrollview.
     * @param offset pixels
     */
	public void translatBottom(float offset, final ViewGroup scrollView);

    /**
     * Apply the top overscoll translations to the scrollview.
     * @param offset pixels
     */
	public void translatTop(float offset, final ViewGroup scrollView);

}
