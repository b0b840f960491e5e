/*
 * Moves snapshots of the exit and enter views through the same two-step bounds path and
 * cross-fades between them halfway. In the forward run, the first 425 ms narrows the horizontal
 * span to the exit width centred on half the enter right edge, with the exit top and bottom held.
 * The next 425 ms opens both spans to the enter bounds. At 425 ms the exit snapshot fades out and
 * the enter one fades in over 75 ms; at 850 ms each snapshot fades over 100 ms and is removed.
 * startAnimatingReversed runs a shifted variant instead.
 */
package no.velmetia.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import no.velmetia.transition.tv2transitions.TV2FragmentTransition;

public class TTv2Transition extends TTransitionBase {
    public TTv2Transition(View enterView, View exitingView) {
        super(enterView, exitingView);
    }

    public TTv2Transition(int targetViewId, String targetViewTag, View exitingView, ScaleMode scaleMode, boolean shouldUseFlipAnim) {
        super(targetViewId, targetViewTag, exitingView, scaleMode, shouldUseFlipAnim);
    }

    /**
     * Same calls as createAnimations but with the reversed rect path; both snapshots follow the
     * same bounds, so only the fades tell them apart.
     */
    private void createAnimationsReversed(final TransitionSnapShotView exitSnapShot, final TransitionSnapShotView enterSnapShot) {

        runRectAnimOnViewReversed(enterSnapShot);
        runRectAnimOnViewReversed(exitSnapShot);

        runFadeAnimOnView(exitSnapShot, 1, 0, new AccelerateInterpolator(1.5f));
        runFadeAnimOnView(enterSnapShot, 0, 1, new DecelerateInterpolator(1.5f));
    }

    private void runRectAnimOnView(final TransitionSnapShotView snapShotView) {
        // Example: exit left 40 and right 240 give range 200; with enter right 1080 the middle
        // span is 540 - 100 = 440 to 640. Halving the right edge uses integer division.
        float range = (exitionViewBoundsInfo.right - exitionViewBoundsInfo.left);
        PointF out_in_X = new PointF(exitionViewBoundsInfo.left, exitionViewBoundsInfo.right);
        PointF out_IN_OUT_X = new PointF((enterViewBoundsInfo.right / 2) - (range / 2), (enterViewBoundsInfo.right / 2) + (range / 2));

        ValueAnimator out_in_x_anim = ValueAnimator.ofObject(new THorizontalBoundsEvaluator(snapShotView), out_in_X, out_IN_OUT_X);

        // Both horizontal steps last 425 ms and the second waits 425 ms, so they run back to back.
        out_in_x_anim.setDuration(425);
        out_in_x_anim.setInterpolator(TV2FragmentTransition.in);
        out_in_x_anim.start();

        PointF in_out_in_X = new PointF((enterViewBoundsInfo.right / 2) - (range / 2), (enterViewBoundsInfo.right / 2) + (range / 2));
        PointF in_out_X = new PointF(enterViewBoundsInfo.left, enterViewBoundsInfo.right);
        ValueAnimator in_out_x_anim = ValueAnimator.ofObject(new THorizontalBoundsEvaluator(snapShotView), in_out_in_X, in_out_X);
        in_out_x_anim.setDuration(425);
        in_out_x_anim.setStartDelay(425);
        in_out_x_anim.setInterpolator(TV2FragmentTransition.out);
        in_out_x_anim.start();


        PointF out_in_Y = new PointF(exitionViewBoundsInfo.top, exitionViewBoundsInfo.bottom);
        // Start and end are the same exit edges, so during the first step the height does not
        // change.
        PointF out_IN_OUT_Y = new PointF(exitionViewBoundsInfo.top, exitionViewBoundsInfo.bottom);

        ValueAnimator out_in_Y_anim = ValueAnimator.ofObject(new TVerticalBoundsEvaluator(snapShotView), out_in_Y, out_IN_OUT_Y);
        out_in_Y_anim.setDuration(425);
        out_in_Y_anim.setInterpolator(TV2FragmentTransition.in);
        out_in_Y_anim.start();


        // Starts from the exit edges, where the first vertical step left the view.
        PointF in_out_OUT_IN_Y = new PointF(exitionViewBoundsInfo.top, exitionViewBoundsInfo.bottom);
        PointF in_out_Y = new PointF(enterViewBoundsInfo.top, enterViewBoundsInfo.bottom);
        ValueAnimator in_out_Y_anim = ValueAnimator.ofObject(new TVerticalBoundsEvaluator(snapShotView), in_out_OUT_IN_Y, in_out_Y);
        in_out_Y_anim.setDuration(425);
        in_out_Y_anim.setStartDelay(425);

        in_out_Y_anim.setInterpolator(TV2FragmentTransition.out);

        in_out_Y_anim.start();

        // The elevation property only exists from Lollipop on; lifting the snapshot over 100 ms
        // raises it above siblings with lower elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator elevationAnim = ObjectAnimator.ofFloat(snapShotView, "elevation", 0, snapShotView.getResources().getDimension(R.dimen.transition_elevation) + 1f);
            elevationAnim.setDuration(100);

            elevationAnim.start();

        }
        // Real views come back when the last bounds step ends at 850 ms, just as the snapshots
        // start their final fade.
        in_out_Y_anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                enterView.setVisibility(View.VISIBLE);
                exitingView.setVisibility(View.VISIBLE);

            }
        });
        // Starts at 850 ms, when the second steps end, and begins from alpha 1 whatever the
        // snapshot's alpha was. It then removes the snapshot from the suppress layout so nothing
        // stays over the real views.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(snapShotView, View.ALPHA, 1f, 0f);
        alphaAnimator.setDuration(100);
        alphaAnimator.setStartDelay(850);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                ((TActivity) snapShotView.getContext()).getSuppressFrameLayout().removeView(snapShotView);
            }
        });
        alphaAnimator.start();
    }

    private void runRectAnimOnViewReversed(final TransitionSnapShotView snapShotView) {
        // Here the middle span keeps the enter width, centred on half the exit right edge.
        // Example: enter 0 to 1080 and exit right 240 give 120 - 540 = -420 to 660.
        float enterRange = (enterViewBoundsInfo.right - enterViewBoundsInfo.left);
        PointF out_in_X = new PointF(exitionViewBoundsInfo.left, exitionViewBoundsInfo.right);
        PointF out_IN_OUT_X = new PointF((exitionViewBoundsInfo.right / 2) - (enterRange / 2), (exitionViewBoundsInfo.right / 2) + (enterRange / 2));

        ValueAnimator out_in_x_anim = ValueAnimator.ofObject(new THorizontalBoundsEvaluator(snapShotView), out_in_X, out_IN_OUT_X);

        out_in_x_anim.setDuration(425);
        out_in_x_anim.setInterpolator(TV2FragmentTransition.reverseIn);
        // The first steps wait 100 ms and end at 525 ms; the second horizontal step then runs from
        // 525 to 950 ms.
        out_in_x_anim.setStartDelay(100);
        out_in_x_anim.start();

        PointF in_out_in_X = new PointF((exitionViewBoundsInfo.right / 2) - (enterRange / 2), (exitionViewBoundsInfo.right / 2) + (enterRange / 2));
        PointF in_out_X = new PointF(enterViewBoundsInfo.left, enterViewBoundsInfo.right);
        ValueAnimator in_out_x_anim = ValueAnimator.ofObject(new THorizontalBoundsEvaluator(snapShotView), in_out_in_X, in_out_X);
        in_out_x_anim.setDuration(425);
        in_out_x_anim.setStartDelay(525);
        in_out_x_anim.setInterpolator(TV2FragmentTransition.reverseOut);
        in_out_x_anim.start();

        PointF out_in_Y = new PointF(exitionViewBoundsInfo.top, exitionViewBoundsInfo.bottom);
        // Unlike the forward run, the vertical span moves straight from exit to enter in the first
        // step, and there is no second vertical step.
        PointF out_IN_OUT_Y = new PointF(enterViewBoundsInfo.top, enterViewBoundsInfo.bottom);

        ValueAnimator out_in_Y_anim = ValueAnimator.ofObject(new TVerticalBoundsEvaluator(snapShotView), out_in_Y, out_IN_OUT_Y);
        out_in_Y_anim.setDuration(425);
        out_in_Y_anim.setInterpolator(TV2FragmentTransition.reverseIn);
        out_in_Y_anim.setStartDelay(100);
        out_in_Y_anim.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator elevationAnim = ObjectAnimator.ofFloat(snapShotView, "elevation", 0, snapShotView.getResources().getDimension(R.dimen.transition_elevation) + 1f);
            elevationAnim.setDuration(100);
            // Starts at 160 ms, after the first steps are under way.
            elevationAnim.setStartDelay(160);

            elevationAnim.start();

        }
        // Real views are shown again at 525 ms, when the single vertical step ends, while the
        // horizontal step is still moving the snapshots.
        out_in_Y_anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                enterView.setVisibility(View.VISIBLE);
                exitingView.setVisibility(View.VISIBLE);

            }
        });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(snapShotView, View.ALPHA, 1f, 0f);
        alphaAnimator.setDuration(100);
        // Same 850 ms fade and removal as the forward run, so it overlaps the last 100 ms of the
        // second horizontal step.
        alphaAnimator.setStartDelay(850);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                ((TActivity) snapShotView.getContext()).getSuppressFrameLayout().removeView(snapShotView);
            }
        });
        alphaAnimator.start();
    }


    @Override
    protected void createAnimations(final TransitionSnapShotView exitSnapShot, final TransitionSnapShotView enterSnapShot) {
        super.createAnimations(exitSnapShot, enterSnapShot);

        // Both snapshots get identical bounds animations; the enter one stays transparent until
        // the fade at 425 ms.
        runRectAnimOnView(enterSnapShot);
        runRectAnimOnView(exitSnapShot);

        runFadeAnimOnView(exitSnapShot, 1, 0, new AccelerateInterpolator(1.5f));

        runFadeAnimOnView(enterSnapShot, 0, 1, new DecelerateInterpolator(1.5f));
    }

    protected void runFadeAnimOnView(final TransitionSnapShotView snapShotView, float fromAlpha, float toAlpha, TimeInterpolator interpolator) {
        // Setting the start alpha at once keeps the enter snapshot hidden during the 425 ms delay
        // instead of showing at full alpha.
        snapShotView.setAlpha(fromAlpha);
        ValueAnimator animator = ObjectAnimator.ofFloat(snapShotView, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(FADE_ANIM_DURATION);
        animator.setStartDelay(425);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    /**
     * Same snapshot setup as startAnimating, so the same precondition holds: the enter view must
     * be set first.
     */
    public void startAnimatingReversed() {
        TransitionSnapShotView exitView = createTransitionSnapShowView(exitingView, exitionViewBoundsInfo);
        TransitionSnapShotView enterView = createTransitionSnapShowView(this.enterView, enterViewBoundsInfo);
        createAnimationsReversed(exitView, enterView);
    }
}
