package no.velmetia.curtainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CurtainMenuTest {

    private void swipe(CurtainMenu menu, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action, xs[i], 300, 0);
            menu.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A swipe to the right leaves the curtain open; a swipe back to the left shuts it. */
    @Test
    public void swipeDirectionDecidesOpenOrShut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CurtainMenu menu = new CurtainMenu(activity);
        activity.setContentView(menu);
        shadowOf(Looper.getMainLooper()).idle();
        final int[] closed = {0};
        menu.addCurtainClosedListener(new SnapToPositionAnimHelper.CurtainClosedListener() {
            @Override
            public void onCurtainClosed() {
                closed[0]++;
            }
        });
        float w = menu.getWidth();

        swipe(menu, 10, 60, 150, 250, 250);
        assertTrue(menu.isOpened());
        assertEquals(View.VISIBLE, menu.getCurtain().getVisibility());
        assertEquals(0, closed[0]);

        swipe(menu, w * 0.9f, w * 0.8f, w * 0.6f, w * 0.5f, w * 0.5f);
        assertEquals(1, closed[0]);
        assertFalse(menu.isOpened());
        assertEquals(View.GONE, menu.getCurtain().getVisibility());
    }

    /** A swipe from the left edge over a sideways-scrolled scroll view pulls no curtain. */
    @Test
    public void swipeOnAScrolledScrollViewPullsNoCurtain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CurtainMenu menu = new CurtainMenu(activity);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        View wide = new View(activity);
        wide.setMinimumWidth(3000);
        scroller.addView(wide);
        ((ViewGroup) menu.findViewById(CurtainMenu.ABOVE_VIEW_ID)).addView(scroller);
        activity.setContentView(menu);
        shadowOf(Looper.getMainLooper()).idle();
        scroller.scrollTo(500, 0);
        assertEquals(500, scroller.getScrollX());

        swipe(menu, 10, 60, 150, 250, 250);
        assertFalse(menu.isOpened());
    }
}
