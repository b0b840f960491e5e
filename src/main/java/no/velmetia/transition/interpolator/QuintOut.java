/*
 * Eases progress as (t-1)^5 + 1, so 0 maps to 0 and 1 to 1, fast early.
 */
package no.velmetia.transition.interpolator;

import android.view.animation.Interpolator;

public class QuintOut implements Interpolator {
	
    @Override
    public float getInterpolation(float input) {
    		float time = input-1;
        return time*time*time*time*time + 1;
    }
}
