/*
 * Builds InstructionsActivity, clicks its debug-info and feedback buttons, and inspects the
 * intents each click starts, taken from Robolectric's record of started activities. The debug
 * click is expected to start a wrapper whose EXTRA_INTENT carries the debug text built from the
 * app's uid, and the feedback click an ACTION_CHOOSER wrapping an intent with the feedback
 * subject.
 */
package net.dalmetia.mr2.activities;

import android.app.Activity;
import android.content.Intent;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The instructions screen shares the debug id and sends feedback through the share chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {

    @Test
    public void sharesDebugIdAndFeedback() {
        Activity activity = Robolectric.buildActivity(InstructionsActivity.class).setup().get();

        activity.findViewById(R.id.debugInfoButton).performClick();
        // getNextStartedActivity also removes the intent it returns, so the later call sees only
        // what the feedback click started.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String uid = MRApp.getCrashalyticsUid(activity);
        assertTrue(uid.startsWith("uid_"));
        // The resource text is followed directly by the uid, with nothing added between them.
        assertEquals(activity.getString(R.string.your_debug_info_id_is) + uid, shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.feedbackButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.feedback_subject), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
