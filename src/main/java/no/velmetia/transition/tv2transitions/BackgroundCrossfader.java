/*
 * Fakes a crossfade between two backgrounds by adding a plain view to the activity's suppress
 * frame layout and animating its bounds, alpha and elevation above both real views. The
 * constructor hides the target view, captures both views' bounds and places the animating view at
 * the source bounds. Then animate or animateReversed starts every animator at once and orders them
 * only by start delays. Each of those calls shifts toRect.top by the app bar height again, so one
 * call per instance. The final fade-out removes the view, clears the activity's animating flag,
 * resumes layout and hides or removes the source fragment.
 */
package no.velmetia.transition.tv2transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import no.velmetia.transition.R;
import no.velmetia.transition.TActivity;
import no.velmetia.transition.TBoundsEvaluator;
import no.velmetia.transition.THorizontalBoundsEvaluator;
import no.velmetia.transition.TTransition;
import no.velmetia.transition.TVerticalBoundsEvaluator;

public class BackgroundCrossfader {

    /**
     * Fallback fill for the animating view when the source view has no background.
     */
    public static final String BACKGROUND_COLOR = "#F5F5F5";
    /**
     * Start delay of the final fade-out in both modes, so the view stays opaque until every size
     * animation has ended.
     */
    public static final long TV2_ANIM_DURATION = 850;
    private View animatingView;
    /**
     * toRect is changed in place: its top grows by the app bar height before it is animated to.
     */
    private Rect toRect, fromRect;
    private View fromView;
    private View toView;
    private TV2TransitionInfo currentTransition;
    private FragmentManager fragmentManager;

    /**
     * Creates an animating view which sole purpose is to create an illusion of that the
     * background views are animated/crossfading.
     *
     * @param fromView          The source view which holds the background color
     * @param toView            The target view which holds the background color
     * @param currentTransition The info about the running transition
     * @param fragmentManager   The manager used to hide or remove the source fragment afterwards
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BackgroundCrossfader(View fromView, View toView, TV2TransitionInfo currentTransition, FragmentManager fragmentManager) {
        this.fromView = fromView;
        this.toView = toView;
        // The target stays hidden so only the animating view is seen; the forward mode shows it
        // when the vertical animation ends, the reverse mode after the fade-in.
        this.toView.setVisibility(View.INVISIBLE);

        // Both bounds are captured before anything moves, so they are the start and end points for
        // every size animation.
        fromRect = TTransition.captureViewBoundsInfo(fromView);
        toRect = TTransition.captureViewBoundsInfo(toView);

        // The animating view starts exactly over the source view.
        animatingView = createAnimatingView(fromRect);

        this.fragmentManager = fragmentManager;
        this.currentTransition = currentTransition;
    }

    private View createAnimatingView(Rect transitionThroughForm) {
        FrameLayout holderView = ((TActivity) fromView.getContext()).getSuppressFrameLayout();
        View animView = new View(fromView.getContext());
        // The zero size in the layout params is only a placeholder; the bounds applied on the next
        // line give the view its real size.
        holderView.addView(animView, new FrameLayout.LayoutParams(0, 0));

        TBoundsEvaluator.setBoundsToView(animView, transitionThroughForm);
        // Renders the view into a hardware layer while its alpha and elevation change.
        animView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Uses a copy of the source view's background when it has one, otherwise falls back to the
        // fixed background color.
        animView.setBackground(fromView.getBackground() != null ? fromView.getBackground().getConstantState().newDrawable() :
            new ColorDrawable(Color.parseColor(BACKGROUND_COLOR)));

        ((TActivity) fromView.getContext()).setAnimating(true);
        // The activity stays flagged as animating until one of the fade-out end listeners clears
        // the flag.
        return animView;
    }

    private void reverseModeAlphaOutAnimatingView() {
        ObjectAnimator alphaOutAnim = ObjectAnimator.ofFloat(animatingView, View.ALPHA, 1, 0);
        alphaOutAnim.setDuration(100);
        // This 100 ms fade runs from 850 to 950 ms, right after the horizontal animation that ends
        // at 950 ms.
        alphaOutAnim.setStartDelay(TV2_ANIM_DURATION);
        alphaOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ((TActivity) fromView.getContext()).getSuppressFrameLayout()
                    .removeView(animatingView);
                ((TActivity) fromView.getContext()).setAnimating(false);
                ((TActivity) fromView.getContext()).resumeLayout();
                // Removes the source fragment, where the forward mode only hides it;
                // commitAllowingStateLoss lets the commit go through even if the activity state
                // has already been saved when the animation ends.
                fragmentManager.beginTransaction().remove(currentTransition.getSourceFragment()).commitAllowingStateLoss();
            }
        });
        alphaOutAnim.start();
    }

    private void reverseModeFadeInAnimatingView() {
        // Alpha is set to zero first, so the fade starts from invisible whatever alpha the view
        // had.
        animatingView.setAlpha(0);
        animatingView.animate()
            .alpha(1)
            .setDuration(TV2FragmentTransition.FADEIN_ANIM_VIEW_DURATION)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The target view is shown only once the animating view fully covers it.
                    toView.setVisibility(View.VISIBLE);
                }
            })
            .start();
    }

    private void reverseModeHorizontalSizeAnim() {
        // Snaps the view to the target bounds, whose top already includes the app bar shift
        // because animateReversed calls the vertical animation first. The view then holds these
        // bounds until the delayed animation starts.
        TBoundsEvaluator.setBoundsToView(animatingView, toRect);
        ValueAnimator horizontalSizeAnim =
            ValueAnimator.ofObject(new THorizontalBoundsEvaluator(animatingView),
                new PointF(toRect.left, toRect.right),
                new PointF(fromRect.left, fromRect.right));
        // 537 - 112 = 425 ms, with a 525 ms delay, so the width changes from 525 to 950 ms, after
        // the height animation has finished.
        horizontalSizeAnim.setDuration(537L - 112L);
        horizontalSizeAnim.setStartDelay(525L);
        horizontalSizeAnim.setInterpolator(TV2FragmentTransition.reverseOut);
        horizontalSizeAnim.start();
    }

    /**
     * Animates the vertical bounds of the animating view back to the source view's bounds
     */
    private void reverseModeVerticalSizeAnim() {
        //This is the reverse anim so we want it to "Transition through" the appbar
        toRect.top += currentTransition.getAppbarHeight();
        // With a 100 ms delay and a 425 ms duration, the height changes from 100 to 525 ms.
        ValueAnimator verticalSizeAnim =
            ValueAnimator.ofObject(new TVerticalBoundsEvaluator(animatingView),
                new PointF(toRect.top, toRect.bottom),
                new PointF(fromRect.top, fromRect.bottom));
        verticalSizeAnim.setDuration(537L - 112L);
        verticalSizeAnim.setInterpolator(TV2FragmentTransition.reverseIn);
        verticalSizeAnim.setStartDelay(TV2FragmentTransition.REVERSE_ANIM_START_DELAY);
        verticalSizeAnim.start();

        // Elevation exists only from Lollipop on, so older devices skip the raise and lower steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator bringFrontAnim =
                ObjectAnimator.ofFloat(animatingView, "elevation", 0,
                    animatingView.getResources()
                        .getDimension(R.dimen.transition_elevation));
            bringFrontAnim.setDuration(100);
            // Raised at 160 ms, once the fade-in is done, and lowered again from 750 ms, 100 ms
            // before the fade-out starts at 850 ms.
            bringFrontAnim.setStartDelay(TV2FragmentTransition.FADEIN_ANIM_VIEW_DURATION);
            bringFrontAnim.start();

            ObjectAnimator pushBackAnim =
                ObjectAnimator.ofFloat(animatingView, "elevation", 0);
            pushBackAnim.setDuration(100);
            pushBackAnim.setStartDelay(750L);
            pushBackAnim.start();
        }
    }

    /**
     * Crossfades between the two views by animating appearing and disappearing of the two views
     */
    public void animate() {

        //This is not the reverse anim so we want the animation to go behind the appbar
        toRect.top += currentTransition.getAppbarHeight();

        //Horizontal in the window coordinate system
        ValueAnimator horizontalSizeAnim =
            ValueAnimator.ofObject(new THorizontalBoundsEvaluator(animatingView),
                new PointF(fromRect.left, fromRect.right),
                new PointF(toRect.left, toRect.right));
        // The width changes first, from 0 to 425 ms.
        horizontalSizeAnim.setDuration(537L - 112L);
        horizontalSizeAnim.setInterpolator(TV2FragmentTransition.in);
        horizontalSizeAnim.start();

        //Vertical in the window coordinate system
        ValueAnimator verticalSizeAnim =
            ValueAnimator.ofObject(new TVerticalBoundsEvaluator(animatingView),
                new PointF(fromRect.top, fromRect.bottom),
                new PointF(toRect.top, toRect.bottom));
        verticalSizeAnim.setDuration(537L - 112L);
        // The delay equals the horizontal duration, so the height changes from 425 to 850 ms,
        // after the width is done.
        verticalSizeAnim.setStartDelay(537L - 112L);
        verticalSizeAnim.setInterpolator(TV2FragmentTransition.out);
        verticalSizeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //Bring back fromView to normal
                fromView.setVisibility(View.VISIBLE);
                // fromView was hidden at 160 ms by the alpha listener; both views are visible
                // again under the still opaque animating view.
                toView.setVisibility(View.VISIBLE);
            }
        });
        verticalSizeAnim.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator bringFrontAnim =
                ObjectAnimator.ofFloat(animatingView, "elevation", 0,
                    animatingView.getResources()
                        .getDimension(R.dimen.transition_elevation));
            bringFrontAnim.setDuration(100);
            bringFrontAnim.setStartDelay(TV2FragmentTransition.FADEIN_ANIM_VIEW_DURATION);
            bringFrontAnim.start();

            ObjectAnimator pushBackAnim =
                ObjectAnimator.ofFloat(animatingView, "elevation", 0);
            pushBackAnim.setDuration(100);
            pushBackAnim.setStartDelay(750L);
            pushBackAnim.start();
        }

        // Fade in the animating view
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(animatingView, View.ALPHA, 0, 1);
        alphaAnim.setDuration(TV2FragmentTransition.FADEIN_ANIM_VIEW_DURATION);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the animating view is opaque at 160 ms, the source view can vanish behind
                // it unseen.
                fromView.setVisibility(View.INVISIBLE);
            }
        });
        alphaAnim.start();

        // Fade out the animating view
        ObjectAnimator alphaOutAnim = ObjectAnimator.ofFloat(animatingView, View.ALPHA, 1, 0);
        alphaOutAnim.setDuration(TV2FragmentTransition.FADEIN_ANIM_VIEW_DURATION);
        alphaOutAnim.setInterpolator(new AccelerateInterpolator());
        // Fades out from 850 to 1010 ms, after the vertical animation ends at 850 ms.
        alphaOutAnim.setStartDelay(TV2_ANIM_DURATION);
        alphaOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ((TActivity) fromView.getContext()).getSuppressFrameLayout()
                    .removeView(animatingView);
                ((TActivity) fromView.getContext()).setAnimating(false);
                ((TActivity) fromView.getContext()).resumeLayout();
                // The source fragment is only hidden, so startReversed can later show it again.
                fragmentManager.beginTransaction().hide(currentTransition.getSourceFragment()).commitAllowingStateLoss();
            }
        });
        alphaOutAnim.start();
    }

    /**
     * Calls the reverse modes for crossfading views animation
     */
    public void animateReversed() {
        // The vertical animation must run first: it shifts toRect.top, and the horizontal step
        // snaps the view to that shifted rectangle.
        reverseModeVerticalSizeAnim();
        reverseModeHorizontalSizeAnim();
        reverseModeFadeInAnimatingView();
        reverseModeAlphaOutAnimatingView();
    }
}
