/*
 * Returns the seconds since the previous call, using static state shared by all callers; it gives
 * 0 on the first call and caps the value at 0.021.
 */
package no.velmetia.curtainmenu;

import android.os.SystemClock;

public class FrameRateCounter {

	private static long mLastTime;

	private static float MAX_DELTA_TIME = 0.021f;
	
	public FrameRateCounter() {
	}

	public static float timeStep() {
		long curTime = SystemClock.uptimeMillis();
		long elapsed = curTime - mLastTime;
		float delta = 0;

		if (mLastTime > 0) {
			delta = elapsed / 1000f;
		}

		mLastTime = curTime;
		return Math.min(MAX_DELTA_TIME, delta);
	}

}
