/*
 * A full-screen four-page tutorial overlay is inflated from a layout, attached over the activity's
 * content, and faded in over 500 ms. A ViewPager shows the pages, and a JellyPageIndicator tracks
 * its scroll through stop points measured from four step icons. Next buttons and icon taps move
 * the pager through a reflectively installed FixedSpeedScroller. dismissDialog runs a staged exit:
 * slide and fade the header, remove the blur, then pull a curtain down over the card. When the
 * curtain finishes, root is detached and the optional OnDismissDialog callback fires once.
 */
package net.dalmetia.mr2.material.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.animation.FixedSpeedScroller;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;
import net.dalmetia.mr2.material.view.JellyPageIndicator;

import no.velmetia.stackblur.BlurBehindView;
import no.velmetia.transition.TActivity;
import no.velmetia.verlet.CurtainLoadingView;

public class TutorialDialog implements CurtainDialog {

    /**
     * Set by dismissDialog before any exit animation starts. It turns later dismiss calls and
     * Finish clicks into no-ops, so the exit sequence runs only once.
     */
    boolean isExiting = false;
    private View root;
    private ViewPager viewPager;
    private JellyPageIndicator jellyPageIndicator;

    View lastCreatedPage;
    private FixedSpeedScroller scroller;

    private OnDismissDialog onDismissDialog;

    public TutorialDialog(Activity activity, int layout) {
        // Inflated with no parent, so the match-parent size comes from the LayoutParams given in
        // addThisViewToLayout.
        root = LayoutInflater.from(activity).inflate(layout, null, false);

        addThisViewToLayout(activity);
        setOnclickListeners();
        initJellyContainer();
        initViewPager();
        // Must run after initViewPager, because it reads viewPager.getContext() and would throw if
        // viewPager were still null.
        setScrollSpeedUsingRefection();

        // Animates the whole overlay, pages and header included, from transparent to opaque.
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(root, View.ALPHA, 0, 1);
        fadeIn.setDuration(500);
        fadeIn.start();
    }

    private void addThisViewToLayout(Activity activity) {
        // The cast requires the activity to be a TActivity, otherwise it throws
        // ClassCastException. Root fills the returned frame layout.
        FrameLayout content = ((TActivity) activity).getSuppressFrameLayout();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        content.addView(root, params);
    }

    private PagerAdapter getPagerAdapter() {
        return new PagerAdapter() {

            @Override
            public int getCount() {
                // Fixed page count: positions 0-2 are content pages with a Next button, position 3
                // is the finish page.
                return 4;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0)
                    return createPage(container, R.layout.material_tutorial_1);

                else if(position == 1)
                    return createPage(container, R.layout.material_tutorial_2);

                else if(position == 2)
                    return createPage(container, R.layout.material_tutorial_3);

                // Any position other than 0-2 falls through to the finish page, which is position
                // 3 for a count of 4.
                return createFinishPage(container);
            }

            private View createFinishPage(ViewGroup container) {
                View page4View = LayoutInflater.from(container.getContext()).inflate(R.layout.material_tutorial_4, null, false);
                container.addView(page4View);
                // Finish runs the same guarded dismiss as getCloseClick.
                page4View.findViewById(R.id.finish).setOnClickListener(getCloseClick());
                RippleDrawableCompBat.createRipple(page4View.findViewById(R.id.finish), Color.WHITE);
                return page4View;
            }

            private View createPage(ViewGroup container, int id) {
                // lastCreatedPage keeps only the most recently instantiated of pages 0-2. It is the
                // one page dismissDialog slides sideways.
                lastCreatedPage = LayoutInflater.from(container.getContext()).inflate(id, null, false);
                container.addView(lastCreatedPage);

                lastCreatedPage.findViewById(R.id.next).setOnClickListener(getNextClick());
                RippleDrawableCompBat.createRipple(lastCreatedPage.findViewById(R.id.next), Color.WHITE);

                return lastCreatedPage;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself, so identity comparison is enough
                // to match a view to its key.
                return view == o;
            }

            @Override
            public void destroyItem( ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

        };
    }

    private void initJellyContainer() {
        jellyPageIndicator = (JellyPageIndicator) root.findViewById(R.id.jelly_page_indicator);

        // Icon positions are only valid after layout. This listener reads them just before the
        // first draw.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreDraw() {
                View icon = root.findViewById(R.id.ic_1);
                // Stop X is the icon's horizontal centre in its parent, using integer division.
                // For example, left 100 and width 49 give 100 + 24 = 124.
                int centreX = icon.getLeft();
                centreX = centreX + icon.getWidth() / 2 ;
                jellyPageIndicator.addStopPoint(new PointF(centreX, 0));

                icon = root.findViewById(R.id.ic_2);
                centreX = icon.getLeft();
                centreX = centreX + icon.getWidth() / 2 ;
                jellyPageIndicator.addStopPoint(new PointF(centreX, 0));

                icon = root.findViewById(R.id.ic_3);
                centreX = icon.getLeft();
                centreX = centreX + icon.getWidth() / 2 ;
                jellyPageIndicator.addStopPoint(new PointF(centreX, 0));

                icon = root.findViewById(R.id.ic_4);
                centreX = icon.getLeft();
                centreX = centreX + icon.getWidth() / 2 ;
                jellyPageIndicator.addStopPoint(new PointF(centreX, 0));

                // One colour per stop, in the same order as the four stop points above.
                List<Integer> list = new ArrayList<Integer>();
                list.add(Color.parseColor("#43A4B6"));
                list.add(Color.parseColor("#519494"));
                list.add(Color.parseColor("#53D2AA"));
                list.add(Color.parseColor("#FDAF65"));

                jellyPageIndicator.setColors(list);
                // Places the indicator at page 0 with zero offset, before any scroll event
                // arrives.
                jellyPageIndicator.seekJelly(0, 0f);

                // Removing itself keeps the stop points and colours from being added again on
                // later draws.
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    private void initViewPager() {
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // A limit of 5 exceeds the 4 pages, so ViewPager keeps every page around once created
        // rather than destroying off-screen ones.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(getPagerAdapter());
        viewPager.setOnPageChangeListener(getPageChangeListener());
    }

    private void removeContainer() {
        if(!isExiting) {
        }
    }

    private View.OnClickListener selectPage1() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scroller != null) {
                    // scroller is null if the reflective swap failed, so the pager then uses its
                    // own default scroll.
                    scroller.setScrollAtFixedSpeed(450);
                }
                viewPager.setCurrentItem(0, true);
            }
        };
    }

    private View.OnClickListener selectPage2() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scroller != null) {
                    scroller.setScrollAtFixedSpeed(450);
                }
                viewPager.setCurrentItem(1, true);
            }
        };
    }

    private void setOnclickListeners() {
        // Setting a click listener makes root clickable. Taps on the overlay's background are
        // consumed here instead of reaching views underneath.
        root.setOnClickListener(getExitClickListener());
        root.findViewById(R.id.ic_1).setOnClickListener(selectPage1());
        root.findViewById(R.id.ic_2).setOnClickListener(selectPage2());
    }

    // Swaps the ViewPager's private scroller for one that scrolls at a fixed speed.
    private void setScrollSpeedUsingRefection() {
        try {
            // Replaces ViewPager's private "mScroller" field. If the field is missing or
            // inaccessible, the exception is caught, scroller stays null, and the null checks
            // before setScrollAtFixedSpeed skip it.
            final Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            scroller = new FixedSpeedScroller(viewPager.getContext(), new DecelerateInterpolator(1.5f));

            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void dismissDialog() {
        if(!isExiting){
            // Jumps to the finish page without animation, so the exit always starts from page 3.
            if(viewPager.getCurrentItem() != 3){
                viewPager.setCurrentItem(3, false);
            }

            isExiting = true;
            if(lastCreatedPage != null){
                // Slides the last created content page left by 30 dp. At density 2 that is -60 px
                // over 200 ms.
                lastCreatedPage.animate().translationX(root.getResources().getDisplayMetrics().density * -30)
                        .setDuration(200);
            }

            // The step icons, indicator and app-bar background rise together by the same 65 dp
            // over 200 ms.
            root.findViewById(R.id.step_icons_container).animate()
                    .translationY(root.getResources().getDisplayMetrics().density * -65).setDuration(200);

            root.findViewById(R.id.jelly_page_indicator).animate()
                    .translationY(root.getResources().getDisplayMetrics().density * -65).setDuration(200);

            root.findViewById(R.id.appbar_bg).animate()
                    .translationY(root.getResources().getDisplayMetrics().density * -65).setDuration(200);

            root.findViewById(R.id.dim).animate().alpha(0).setDuration(300);

            final BlurBehindView blurView = (BlurBehindView) root.findViewById(R.id.blur);
            ObjectAnimator blurRemover = ObjectAnimator
                    .ofFloat(blurView, "blur", blurView.getBlur(), 0).setDuration(300);
            blurRemover.start();
            // The curtain stage only starts once the blur has reached 0, so the two effects run
            // one after the other.
            blurRemover.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    CurtainLoadingView curtainLoadingView =
                            (CurtainLoadingView) root.findViewById(R.id.curtain_loading_view);
                    curtainLoadingView.setView(root.findViewById(R.id.card_view));
                    curtainLoadingView.setAnimMode(CurtainLoadingView.AnimMode.PULL_DOWN);
                    curtainLoadingView.hideView();
                    curtainLoadingView.setFinishedListener(new CurtainLoadingView.FinishedListener() {
                        @Override
                        public void onFinish() {
                            ((ViewGroup) root.getParent()).removeView(root);
                            if (onDismissDialog != null) {
                                onDismissDialog.onDismiss();
                            }
                        }
                    });
                }
            });
        }
    }

    public View.OnClickListener getCloseClick() {
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!isExiting){
                    dismissDialog();
                }
            }};
    }

    public View.OnClickListener getExitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeContainer();
            }
        };
    }

    public View.OnClickListener getNextClick() {
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (scroller != null) {
                    scroller.setScrollAtFixedSpeed(450);
                }
                // Advances one page with animation. Next buttons exist only on pages 0-2, so the
                // target is at most 3.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        };
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

                // Forwards the page index and its scroll fraction (0 to 1) so the indicator moves
                // between stop points as the user drags.
                jellyPageIndicator.seekJelly(i, v);
            }

            @Override
            public void onPageSelected(int i) {
                // Only page 1 plays the hand animation, and it plays again each time that page is
                // selected.
                if(i == 1){
                    //hand
                    final float dpi = root.getResources().getDisplayMetrics().density;
                    View handView = root.findViewById(R.id.hand);
                    // For example, at density 3 the offset is 90 px. The hand goes up 90 px, down
                    // to 90 px below its start, then back, linearly over 1300 ms.
                    final float offset = 30 * dpi;
                    final ObjectAnimator handAnim = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y,
                            handView.getTranslationY(),
                            handView.getTranslationY() - offset,
                            handView.getTranslationY() + offset,
                            handView.getTranslationY()
                    ).setDuration(1300);

                    // A repeat count of 2 plays the cycle three times, about 3.9 s in all.
                    handAnim.setRepeatCount(2);
                    handAnim.setInterpolator(new LinearInterpolator());
                    handAnim.start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
    }

    @Override
    public void setDismissAction(OnDismissDialog onDismissDialog) {
        // Called from the curtain's finish listener. Null leaves the dismissal without a callback.
        this.onDismissDialog = onDismissDialog;
    }
}
