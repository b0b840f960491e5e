/*
 * Shows an about screen as a full-screen overlay on a TActivity: the layout is inflated, added to
 * the activity's suppress frame layout, faded in and given the app version. Tapping the background
 * or the close button starts dismissal, and each direct child of kids_container opens a fixed web
 * page. Dismissal fades the dim layer, animates the blur to zero, then pulls the dialog container
 * down with a curtain animation, removes the overlay and calls the optional dismiss callback.
 */
package net.dalmetia.mr2.material.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;

import no.velmetia.stackblur.BlurBehindView;
import no.velmetia.transition.TActivity;
import no.velmetia.verlet.CurtainLoadingView;

public class AboutDialog implements CurtainDialog{
    private View root;
    private CurtainDialog.OnDismissDialog onDismissDialog;

    /**
     * Set by the first dismissDialog so later taps on root or close do not start the exit sequence
     * again.
     */
    boolean isExiting = false;


    public AboutDialog(Activity activity, int resource) {

        // setup view
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent; addThisViewToLayout supplies match-parent layout params.
        root = inflater.inflate(resource, null, false);
        addThisViewToLayout(activity);
        setOnclickListeners();

        // Fades the whole overlay in over 500 ms.
        ObjectAnimator o = ObjectAnimator.ofFloat(root, View.ALPHA, 0.0f,1f);
        o.setDuration(500l).start();

        try {
            TextView versionName = ((TextView) root.findViewById(R.id.version));
            // The "-debug" suffix is stripped from the version name; if the package lookup fails
            // the version text stays as in the layout.
            String version = root.getContext().getPackageManager().getPackageInfo(root.getContext().getPackageName(),
                    0).versionName.replace("-debug", "");
            versionName.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void addThisViewToLayout(Activity activity) {
        // The activity must be a TActivity, or this cast throws.
        FrameLayout global = ((TActivity) activity).getSuppressFrameLayout();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        global.addView(root, params);
    }

    private void setOnclickListeners() {
        // Root and close each get their own listener instance, but both call dismissDialog.
        root.setOnClickListener(getCloseClick());
        root.findViewById(R.id.close).setOnClickListener(getCloseClick());
        RippleDrawableCompBat.createRipple(root.findViewById(R.id.close), Color.WHITE);

        // Only direct children get the listener; each opens the same address with ACTION_VIEW.
        ViewGroup kids = (ViewGroup) root.findViewById(R.id.kids_container);
        for (int i = 0; i < kids.getChildCount(); i++) {
            View child = kids.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.studio.example"));
                    root.getContext().startActivity(i);
                }
            });
        }
    }


    /**
     * The dim view and the blur fade together over 300 ms; the curtain hide and view removal start
     * only when the blur animation ends.
     */
    public void dismissDialog() {
        if(!isExiting) {
            isExiting = true;
            root.findViewById(R.id.dim).animate().alpha(0f).setDuration(300);
            BlurBehindView blurBehindView = (BlurBehindView) root.findViewById(R.id.blur);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(blurBehindView, "blur", blurBehindView.getBlur(), 0f).setDuration(300);

            // Adding the listener right after start still catches the end, because the animator
            // finishes on a later frame.
            objectAnimator.start();
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    CurtainLoadingView loadingView = (CurtainLoadingView) root.findViewById(R.id.curtain_loading_view);
                    loadingView.setView(root.findViewById(R.id.dialog_container));
                    loadingView.setAnimMode(CurtainLoadingView.AnimMode.PULL_DOWN);
                    loadingView.hideView();
                    loadingView.setFinishedListener(new CurtainLoadingView.FinishedListener() {
                        @Override
                        public void onFinish() {
                            ((ViewGroup)root.getParent()).removeView(root);
                            // The callback is optional and may never have been set.
                            if(onDismissDialog != null) {
                                onDismissDialog.onDismiss();
                            }
                        }
                    });
                }
            });

        }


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
     * Read only when the curtain finishes, so it may be set any time before then; passing null
     * turns the callback off.
     */
    @Override
    public void setDismissAction(CurtainDialog.OnDismissDialog onDismissDialog) {
        this.onDismissDialog = onDismissDialog;
    }
}
