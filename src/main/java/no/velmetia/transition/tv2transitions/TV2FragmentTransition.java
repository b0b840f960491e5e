package no.velmetia.transition.tv2transitions;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;
import no.velmetia.transition.TTransitionBase;
import no.velmetia.transition.TTv2Transition;
import no.velmetia.transition.TagHelper;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.interpolator.QuintIn;
import no.velmetia.transition.interpolator.QuintOut;
import no.velmetia.transition.transitionmanagers.FragmentTransitionManager;

/**
 * Custom transition between two fragments.
 * <p/>
 * Animates a background view from the source view's bounds to the target fragment's bounds
 * and animates each view in the transition pairs from its exit view to its enter view.
 */
public class TV2FragmentTransition {

    /*
        The interpolator for the horizontal size animation of the background view
    */
    public static final Interpolator in = new QuintIn();
    /*
        The interpolator for the vertical size animation of the background view
     */
    public static Interpolator out = new DecelerateInterpolator(1.4f);
    /*
         The interpolator for the vertical size animation of the reversed/back transition
     */
    public static Interpolator reverseIn = new AccelerateInterpolator(0.8f);
    /*
         The interpolator for the horizontal size animation of the reversed/back transition
      */
    public static Interpolator reverseOut = new QuintOut();
    // Delay applied to the reversed transition's vertical size animation
    public static final long REVERSE_ANIM_START_DELAY = 100;

    /*
        The duration for fading the animating background view and the source fragment in and out
     */
    public static final int FADEIN_ANIM_VIEW_DURATION = 160;
    /**
     * Rebuilt by initTransitions; left as it is when no crossfade views were set.
     */
    private List<TTv2Transition> transitions = new ArrayList<>();
    private TV2TransitionInfo currentTransition;//Holds all the info about the current transition
    private FragmentManager fragmentManager;

    public TV2FragmentTransition(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        // One info object per builder. It is also handed to the target fragment and the
        // crossfader, which read it when the animation starts.
        currentTransition = new TV2TransitionInfo();
    }

    /**
     * Must run only after the target view is laid out, since the crossfader captures its bounds in
     * its constructor.
     */
    private void addBackgroundCrossfade() {
        BackgroundCrossfader backgroundCrossfade =
            new BackgroundCrossfader(currentTransition.getSourceView(),
                currentTransition.getTargetFragment()
                    .getView(), currentTransition, fragmentManager);
        backgroundCrossfade.animate();
    }

    private void addReversedBackgroundCrossfade() {
        BackgroundCrossfader reverseBackgroundCrossfade =
            new BackgroundCrossfader(currentTransition.getSourceView(),
                currentTransition.getTargetFragment()
                    .getView(), currentTransition, fragmentManager);

        //Animate the background crossfade with reversed anim
        reverseBackgroundCrossfade.animateReversed();
    }

    private void runEnterTransitions() {
        for (int i = 0; i < transitions.size(); i++) {
            transitions.get(i)
                .startAnimating();
        }
    }

    /**
     * @param container the container in which the fragment shall be added
     */
    public TV2FragmentTransition addFragmentToContainer(ViewGroup container) {
        currentTransition.setContainerView(container);
        return this;
    }

    /**
     * @param sourceView the view in the source fragment from which the background view expansion should start
     */
    public TV2FragmentTransition animateFromSourceView(View sourceView) {
        currentTransition.setSourceView(sourceView);
        return this;
    }

    /**
     * The array is stored as given; exit views are looked up only when start or startReversed
     * runs.
     */
    public TV2FragmentTransition crossFadeBetweenViews(TransitionPair... views) {
        currentTransition.setCrossfadeViews(views);
        return this;
    }

    /**
     * @param fragment the fragment this transition should transition from/transition away from
     */
    public TV2FragmentTransition fromFragment(TFragment fragment) {
        currentTransition.setSourceFragment(fragment);
        return this;
    }

    /**
     * Fires on the target view's first draw, when its bounds are final. It removes itself first so
     * the transition starts only once, and returns true so that frame still draws.
     */
    ViewTreeObserver.OnPreDrawListener getPredrawListener() {

        return new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            /* Remove this observer */
                currentTransition.getTargetFragment()
                    .getView()
                    .getViewTreeObserver()
                    .removeOnPreDrawListener(this);

            /* Pause the activity's layout while animating */
                ((TActivity) currentTransition.getTargetFragment()
                    .getActivity()).pauseLayout();

            /* Start background transition animation */
                addBackgroundCrossfade();
                // Enter views are resolved here rather than in start, because the target's views
                // exist only once its fragment view has been created.
                initEnterViews((ViewGroup) currentTransition.getTargetFragment()
                    .getView());
            /* Run all Transitions that is customized to this scene */
                runEnterTransitions();

                return true;
            }
        };
    }

    /**
     * Same sequence as the forward listener, but the crossfader and every pair run in reverse.
     */
    ViewTreeObserver.OnPreDrawListener getReversedPredrawListener() {
        return new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
    /* Remove this observer */
                currentTransition.getTargetFragment()
                    .getView()
                    .getViewTreeObserver()
                    .removeOnPreDrawListener(this);

    /* Pause the activity's layout while animating */
                ((TActivity) currentTransition.getTargetFragment()
                    .getActivity()).pauseLayout();

    /* Start background transition animation */
                addReversedBackgroundCrossfade();

                initEnterViews((ViewGroup) currentTransition.getTargetFragment()
                    .getView());
    /* Run all Transitions that is customized to this scene */
                for (int i = 0; i < transitions.size(); i++) {
                    transitions.get(i)
                        .startAnimatingReversed();
                }

                return true;
            }
        };
    }

    TTransitionBase.ScaleMode getScaleMode(TransitionPair transitionPair) {
        // A pair without a scale mode defaults to FIT_XY.
        return transitionPair.scaleMode == null ? TTransitionBase.ScaleMode.FIT_XY : transitionPair.scaleMode;
    }

    void initEnterViews(ViewGroup rootView) {
        for (TTv2Transition transition : transitions) {
            /* Look up each enter view by id, falling back to its tag,
                so that the transitions know where to make the view transit to */
            View enterView = rootView.findViewById(transition.getTargetViewId());
            // Id lookup comes first, then tag. If neither matches, the transition receives a null
            // enter view.
            if (enterView == null) {
                enterView = TagHelper.findViewWithTag(rootView, transition.getTargetViewTag());
            }

            transition.setEnterView(enterView);
        }
    }

    void initTransitions(TransitionPair[] cfViews) {
        // A null array keeps the previous transitions. Exit views are searched in the container,
        // and pairs whose exit view is found by neither id nor tag are dropped.
        if (cfViews != null) {
            transitions.clear();
            for (int i = 0; i < cfViews.length; i++) {
                View exitView =
                    currentTransition.getContainerView()
                        .findViewById(cfViews[i].exitViewId);
                if (exitView == null) {
                    exitView = TagHelper.findViewWithTag(currentTransition.getContainerView(), cfViews[i].exitViewTag);
                }
                if (exitView != null) {
                    transitions.add(new TTv2Transition(cfViews[i].enterViewId, cfViews[i].enterViewTag, exitView,
                        getScaleMode(cfViews[i]), cfViews[i].isUseFlipAnim()));
                }
            }
        }
    }

    /**
     * The crossfader adds this to the top of the target bounds; it defaults to 0, meaning no
     * shift.
     */
    public TV2FragmentTransition setAppbarHeight(float appbarHeight) {
        currentTransition.setAppbarHeight(appbarHeight);
        return this;
    }

    /**
     * Adds the target fragment to the container and starts the transition when it is about to be drawn
     */
    public void start() {

        // The fragment must receive the info and the listener before it is added, so both are in
        // place when its view is created and first drawn.
        currentTransition.getTargetFragment()
            .setTv2Transition(currentTransition);
        String uniqueFragTag =
            FragmentTransitionManager.getUniqueTagForFragment(currentTransition.getTargetFragment());

        currentTransition.getTargetFragment()
            .setOnPreDrawListener(getPredrawListener());

        // commit is asynchronous, so initTransitions below still finds the exit views in the
        // container before the target fragment's views are added. The container needs an id.
        fragmentManager.beginTransaction()
            .add(currentTransition.getContainerView()
                .getId(), currentTransition.getTargetFragment(), uniqueFragTag)
            .commit();

        //Find the runtime views in this fragment that should be transitioned as well
        initTransitions(currentTransition.getCrossfadeViews());
    }

    /**
     * Shows the target fragment again and runs the transition in reverse
     */
    public void startReversed() {

        // The target fragment's view must already exist here, so the listener is attached directly
        // to its view tree observer.
        currentTransition.getTargetFragment()
            .getView()
            .getViewTreeObserver()
            .addOnPreDrawListener(getReversedPredrawListener());

        fragmentManager.beginTransaction()
            .show(currentTransition.getTargetFragment())
            .commit();

        //Find the runtime views in this fragment that should be transitioned as well
        initTransitions(currentTransition.getCrossfadeViews());

        // The source view fades out over 160 ms, the same length as the overlay's fade-in.
        currentTransition.getSourceFragment()
            .getView()
            .animate()
            .alpha(0)
            .setDuration(TV2FragmentTransition.FADEIN_ANIM_VIEW_DURATION)
            .setInterpolator(new AccelerateInterpolator(1.1f))
            .start();
    }

    /**
     * @param fragment the fragment this transition should transition to/transition towards
     */
    public TV2FragmentTransition toFragment(TFragment fragment) {
        currentTransition.setTargetFragment(fragment);
        return this;
    }
}
