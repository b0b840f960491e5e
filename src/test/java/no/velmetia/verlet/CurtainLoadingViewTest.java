package no.velmetia.verlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CurtainLoadingViewTest {

    /** The dialogs set the listener after hideView(); it must still be told when the pull ends. */
    @Test
    public void finishesAfterPullWithListenerSetLate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View card = new View(activity);
        root.addView(card, new FrameLayout.LayoutParams(200, 300));
        CurtainLoadingView loadingView = new CurtainLoadingView(activity, null);
        root.addView(loadingView);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        final boolean[] finished = {false};
        loadingView.setView(card);
        loadingView.hideView();
        loadingView.setFinishedListener(new CurtainLoadingView.FinishedListener() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        assertFalse(finished[0]);
        assertEquals(View.INVISIBLE, card.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(finished[0]);
    }
}
