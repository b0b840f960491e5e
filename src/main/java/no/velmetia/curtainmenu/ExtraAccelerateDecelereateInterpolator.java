/*
 * Eases animation progress by applying 0.5 - cos(pi*t)/2 once per round; more rounds steepen the
 * middle and flatten the ends.
 */
package no.velmetia.curtainmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class ExtraAccelerateDecelereateInterpolator implements Interpolator{
	int intePolationRounds;
	
	public ExtraAccelerateDecelereateInterpolator(){
		intePolationRounds = 2;
	}
	
	public ExtraAccelerateDecelereateInterpolator(int intePolationRounds){
		this.intePolationRounds = intePolationRounds;
	}
	
	/**
	 * Leaves the round count at 0, so input is returned unchanged.
	 */
	public ExtraAccelerateDecelereateInterpolator(Context context,
			AttributeSet attrs) {
	}
	
	public float getInterpolation(float input) {	
		for(int i = 0; i < intePolationRounds; i++){	
			// Two rounds take 0.25 to about 0.146, then to about 0.052.
			input = (float)(Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
		}
		return input;
	}

}
