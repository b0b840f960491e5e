/*
 * Quintic ease that is slow at both ends; input 0.5 gives time 1, then -1, so 0.5*(-1+2)=0.5.
 */
package no.velmetia.transition.interpolator;

import android.view.animation.Interpolator;

public class QuintInOut implements Interpolator {

	
    @Override
    public float getInterpolation(float input) {
    	float time = input*2;
    	if (time < 1) return 0.5f*time*time*time*time*time;
    	 time -= 2;
    	 return 0.5f*(time*time*time*time*time + 2);
    }
}
