/*
 * Eases animation progress as t to the fifth power, slow at first, then fast.
 */
package no.velmetia.transition.interpolator;

import android.view.animation.Interpolator;

public class QuintIn implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return input*input*input*input*input;
	}

}
