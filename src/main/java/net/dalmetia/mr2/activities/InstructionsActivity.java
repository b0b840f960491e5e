/*
 * Shows the instructions screen, whose two buttons each open a share chooser for a prefilled
 * plain-text message to a fixed feedback address. onCreate inflates the layout, then looks up the
 * buttons, then attaches their listeners. That order matters because findViewById only finds views
 * after setContentView, and the listeners are set on the fields that findViews fills.
 */
package net.dalmetia.mr2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;

public class InstructionsActivity extends Activity  {

    /**
     * Both fields stay null until findViews runs in onCreate.
     */
    private Button shareDebugInfoButton, sendFeedbackButton;

    private void findViews() {
        shareDebugInfoButton = (Button) findViewById(R.id.debugInfoButton);
        sendFeedbackButton = (Button) findViewById(R.id.feedbackButton);
    }

    private void setupButtonActions() {
        shareDebugInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCrashalyticsUID();
            }
        });
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFeedback();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);
        findViews();
        setupButtonActions();
    }

    /**
     * The message body joins a localized prefix with the id that MRApp.getCrashalyticsUid returns,
     * and the subject is fixed text.
     */
    private void shareCrashalyticsUID() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final String crashalyticsUidText = this.getString(R.string.your_debug_info_id_is) + MRApp.getCrashalyticsUid(getApplicationContext());
        intent.putExtra(Intent.EXTRA_SUBJECT, "crashalytics uid");
        intent.putExtra(Intent.EXTRA_TEXT, crashalyticsUidText);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

        // A non-fatal exception is logged just before the chooser opens; its message says this
        // forces the pending logs to upload.
        Crashlytics.logException(new Exception("forcing upload of crashlytics logs"));
        // createChooser makes the system show the app picker every time instead of reusing a
        // default app.
        startActivity(Intent.createChooser(intent, getString(R.string.share_debug_info_via)));
    }

    /**
     * Same share flow as above, but the subject and body both come from string resources and
     * nothing is logged.
     */
    private void shareFeedback() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final String helpText = this.getString(R.string.share_feedback);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, helpText);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        startActivity(Intent.createChooser(intent, getString(R.string.share_feedback_via)));
    }

}
