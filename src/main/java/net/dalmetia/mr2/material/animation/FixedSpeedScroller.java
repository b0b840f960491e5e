package net.dalmetia.mr2.material.animation;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller that takes every scroll in the time last set with setScrollAtFixedSpeed, whatever
 * duration its user asks for. Put into a ViewPager, it sets how long a page change takes.
 */
public class FixedSpeedScroller extends Scroller {

    private int duration = 600;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollAtFixedSpeed(int durationMs) {
        duration = durationMs;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
