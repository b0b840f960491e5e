/*
 * Shows an info overlay on a TActivity and offers two share actions. The constructor inflates the
 * layout, gives every TextView in it link handling, attaches it full-screen to the activity's
 * suppress frame layout, fades it in, sets an overscroll translator on its scroll view and wires
 * the debug-info and feedback buttons. Each button builds a plain-text send intent and opens a
 * chooser. showDialog is the static entry point. Dismissal follows the same order as the about
 * dialog: dim and blur fade out, a curtain pulls the container down, then the overlay is removed
 * and the callback runs.
 */
package net.dalmetia.mr2.material.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;

import no.velmetia.overscroll.OverscrollScrollView;
import no.velmetia.overscroll.overscrolltranslator.OffsetChildrenTranslator;
import no.velmetia.stackblur.BlurBehindView;
import no.velmetia.transition.TActivity;
import no.velmetia.verlet.CurtainLoadingView;

public class InfoCurtainDialog implements CurtainDialog {
    private View root;
    private CurtainDialog.OnDismissDialog onDismissDialog;

    boolean isExiting = false;


    public InfoCurtainDialog(Activity activity, int resource) {

        // setup view
        LayoutInflater inflater = LayoutInflater.from(activity);
        root = inflater.inflate(resource, null, false);
        // Runs on the whole tree before it is attached, so every TextView can follow links.
        makeLinksWork(root);
        addThisViewToLayout(activity);
        setOnclickListeners();

        ObjectAnimator o = ObjectAnimator.ofFloat(root, View.ALPHA, 0.0f,1f);
        o.setDuration(500l).start();

        // The layout must contain an OverscrollScrollView with id scroll, or this cast fails.
        OverscrollScrollView scrollView = (OverscrollScrollView) root.findViewById(R.id.scroll);
        scrollView.setOverscrollTranslator(new OffsetChildrenTranslator());

        setupButtonActions();
    }

    private void addThisViewToLayout(Activity activity) {
        FrameLayout global = ((TActivity) activity).getSuppressFrameLayout();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        global.addView(root, params);
    }


    /**
     * this is a hack to get the links to work.
     *
     * @param root parent view
     */
    private void makeLinksWork(View root) {
        // Walks the tree depth first: a TextView gets LinkMovementMethod and a ViewGroup recurses
        // into its children, so a FrameLayout holding a LinearLayout with two TextViews reaches
        // both; null, and views that are neither, are skipped.
        TextView t = null;
        ViewGroup group = null;

        if(root != null && root instanceof TextView) {
            t = (TextView) root;
            t.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if(root instanceof ViewGroup) {
            group = (ViewGroup) root;
        }

        if(group != null) {
            for (int i = 0; i < group.getChildCount(); i++) {
                makeLinksWork(group.getChildAt(i));
            }
        }

    }

    private void setOnclickListeners() {
        // Taps on the background and on the close button both dismiss.
        root.setOnClickListener(getCloseClick());
        root.findViewById(R.id.close).setOnClickListener(getCloseClick());
        RippleDrawableCompBat.createRipple(root.findViewById(R.id.close), Color.WHITE);
    }

    private void setupButtonActions() {
        // Both buttons must exist in the layout; each click builds a fresh share intent.
        View crashalyticsButton = root.findViewById(R.id.debugInfoButton);
        crashalyticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCrashalyticsUID();
            }
        });

        View feedbackButton = root.findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFeedback();
            }
        });

    }


    /**
     * The shared text is a localised prefix followed by the app's crash-report id, sent with a
     * fixed subject to the feedback address; a non-fatal exception is logged just before the
     * chooser opens.
     */
    private void shareCrashalyticsUID() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String id = root.getContext().getString(R.string.your_debug_info_id_is) + MRApp.getCrashalyticsUid(root.getContext().getApplicationContext());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,"crashalytics uid");
        sendIntent.putExtra(Intent.EXTRA_TEXT, id);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{root.getContext().getString(R.string.feedback_email)});

        // this is a trick to force crashalytics to upload
        // this will make your debug info available.
        Crashlytics.logException(new Exception("forcing upload of crashlytics logs"));

        root.getContext().startActivity(Intent.createChooser(sendIntent, root.getContext().getString(R.string.share_debug_info_via)));
    }


    /**
     * Same intent shape as the debug share, with a localised feedback text and subject.
     */
    private void shareFeedback() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String text = root.getContext().getString(R.string.share_feedback);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, root.getContext().getString(R.string.feedback_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{root.getContext().getString(R.string.feedback_email)});

        root.getContext().startActivity(Intent.createChooser(sendIntent, root.getContext().getString(R.string.share_feedback_via)));
    }


    /**
     * The constructor attaches the overlay itself, so no reference is kept and no dismiss callback
     * is set on this path.
     */
    public static void showDialog(Activity activity) {
        new InfoCurtainDialog(
                activity,
                R.layout.material_info_curtain_dialog);

    }


    @Override
    public void dismissDialog() {
        // Later calls return at once, so the exit animation runs only once.
        if(isExiting) {
            return;
        }
        isExiting = true;
        root.findViewById(R.id.dim).animate().alpha(0f).setDuration(300);
        BlurBehindView blurBehindView = (BlurBehindView) root.findViewById(R.id.blur);
        // ObjectAnimator drives the "blur" property through its setter by name, starting from the
        // current blur value.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(blurBehindView, "blur", blurBehindView.getBlur(), 0f).setDuration(300);

        objectAnimator.start();
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The curtain hides dialog_container with a pull-down; when it finishes, root is
                // removed from its parent and the optional callback runs.
                CurtainLoadingView loadingView = (CurtainLoadingView) root.findViewById(R.id.curtain_loading_view);
                loadingView.setView(root.findViewById(R.id.dialog_container));
                loadingView.setAnimMode(CurtainLoadingView.AnimMode.PULL_DOWN);
                loadingView.hideView();
                loadingView.setFinishedListener(new CurtainLoadingView.FinishedListener() {
                    @Override
                    public void onFinish() {
                        ((ViewGroup)root.getParent()).removeView(root);
                        if(onDismissDialog != null) {
                            onDismissDialog.onDismiss();
                        }
                    }
                });
            }
        });

    }

    /**
     * Builds a new listener on each call; each one routes to dismissDialog.
     */
    public View.OnClickListener getCloseClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        };
    }

    /**
     * Read only when the curtain finishes; null leaves dismissal without a callback.
     */
    @Override
    public void setDismissAction(CurtainDialog.OnDismissDialog onDismissDialog) {
        this.onDismissDialog = onDismissDialog;
    }
}
