/*
 * Shows an alarm's extra settings as a panel added straight into the activity's view tree, not as
 * a system dialog. The constructor parses the alarm's barcode JSON into a sequence and picks its
 * first item for editing. It then inflates and attaches the panel and grows it in with rebound
 * scale animators, clipping the blur view to a rounded rectangle that grows with the scale.
 * Inside, a two-page ViewPager drives a jelly page indicator. Page one edits the task of the first
 * sequence item, and page two picks a ringtone. Save writes the sequence back as JSON, notifies
 * the edited listener, and then plays the same shrink animation as exit, which detaches the panel.
 */
package net.dalmetia.mr2.material.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.material.ChooseWhatToRunHelper;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.RingtonePicker;
import net.dalmetia.mr2.material.animation.FixedSpeedScroller;
import net.dalmetia.mr2.material.animation.ReboundObjectAnimator;
import net.dalmetia.mr2.material.utils.SDKVersionHelper;
import net.dalmetia.mr2.material.view.CircleInRadioButton;
import net.dalmetia.mr2.material.view.JellyPageIndicator;

import no.velmetia.stackblur.BlurBehindView;
import no.velmetia.transition.interpolator.QuintInOut;

/**
 * This class is used to bring up the additionel settings dialog in the alarms list view.
 *
 */
public class AdditionalSettingsDialog {

    /**
     * The alarm being edited. Picked ringtones and the saved JSON are written into this object.
     */
    private AlarmData alarmData;
    /**
     * Built from the alarm's barcode JSON. Save serializes it back into the same alarm.
     */
    private AlarmSequence alarmSequence;
    /**
     * Stays null if the reflection in setScrollSpeedUsingRefection fails, so every user checks for
     * null before setting its speed.
     */
    private FixedSpeedScroller scroller;
    /**
     * Reused on each animation frame. setClipPath resets it before adding the new rounded
     * rectangle.
     */
    private Path clipPath= new Path();
    /**
     * The side inset of the clip at full scale, in pixels. setClipPath multiplies it by the
     * current scale.
     */
    private float paddingSides;
    private float paddingBottom;
    private BlurBehindView blur;
    /**
     * The corner radius of the clip at full scale. It scales down with the animation value, so the
     * corners shrink to 0 at scale 0.
     */
    private float radius;
    /**
     * Starts as a no-op so save works without a caller-set listener. If it is later set to null,
     * save skips writing the JSON and only closes.
     */
    private DataEditedListener editedListener = new DataEditedListener() {
        @Override
        public void onDataEdited(
                final AlarmData data
        ) {
        }
    };
    private View root;
    private View dialog_container;
    private JellyPageIndicator jellyPageIndicator;
    private FragmentManager fragmentManager;
    /**
     * Optional. removeContainer calls it only when it is not null.
     */
    private DismissedListener dismissedListener;

    public interface DismissedListener {
        void onDismiss();
    }

    /**
     * The sequence item whose task page one's radio buttons edit. On save its scanned code is
     * cleared before the sequence is serialized.
     */
    private AlarmSequenceItemData currSeq = new AlarmSequenceItemData();
    private ViewPager viewPager;

    public AdditionalSettingsDialog(
            final Activity activity,
            final int parentId,
            final int layoutId,
            final int marginTop,
            final boolean isCentered,
            final AlarmData data
    ) {
        this.fragmentManager = activity.getFragmentManager();
        this.alarmData = data;
        this.alarmSequence = new AlarmSequence(data.getBarcodeJSON());

        // An empty sequence gets one item with task type NONE appended. This gives page one
        // something to edit and gives save an item to serialize.
        if(this.alarmSequence.getSequenceItems().size() >= 1) {
            this.currSeq = alarmSequence.seqItems.get(0);
        }
        else {
            this.currSeq = new AlarmSequenceItemData();
            this.currSeq.taskIntentType = TaskType.NONE.ordinal();
            this.alarmSequence.seqItems.add(this.currSeq);
        }

        // Inflated without a parent, so its layout params come only from addThisViewToLayout.
        root = LayoutInflater.from(activity).inflate(layoutId, null, false);
        // Must come first: everything below looks up views under root.
        addThisViewToLayout(activity, marginTop, isCentered, parentId);

        // scaleIn sets dialog_container and, through initCLipPAthVAriables, the blur view and
        // paddings. initBackground and setClipPath both depend on these, so this call must precede
        // them.
        scaleIn(activity, isCentered);
        setOnclickListeners();
        initJellyContainer();
        // The pager must exist before the reflection step below swaps in its scroller.
        initViewPager();
        setScrollSpeedUsingRefection();
        initBackground(isCentered);
    }

    private void addThisViewToLayout(
            final Activity activity,
            final int marginTop,
            final boolean isCentered,
            final int parentId
    ) {
        // parentId must name a ViewGroup in the activity. The top margin can be negative, which
        // lifts the panel above the parent's top. For example, with marginTop 600 and a 300px
        // dialog from the factory below, the margin is 300.
        ViewGroup rootContainer = (ViewGroup) activity.findViewById(parentId);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, marginTop, 0, 0);
        rootContainer.addView(root, params);

        // Centering relies on the blur view sitting in a RelativeLayout, because its params are
        // cast to that type.
        if(isCentered) {
            View blur = root.findViewById(R.id.blur);
            RelativeLayout.LayoutParams blurParams = (RelativeLayout.LayoutParams) blur.getLayoutParams();
            blurParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            blur.setLayoutParams(blurParams);
        }

    }

    /**
     * Always two pages, built on demand. Each page adds itself to the container and is returned as
     * its own key, so isViewFromObject is an identity check and destroyItem removes that same
     * view.
     */
    private PagerAdapter getPagerAdapter() {

        return new PagerAdapter() {

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(
                    final ViewGroup container,
                    final int position
            ) {
                View page;
                if(position == 0) {
                    page = createPage1(container);
                }
                else {
                    page = createPage2(container);
                }
                return page;
            }

            @Override
            public boolean isViewFromObject(
                    final View view,
                    final Object object
            ) {
                return view == object;
            }

            @Override
            public void destroyItem(
                    final ViewGroup container,
                    final int position,
                    final Object object
            ) {
                container.removeView((View) object);
            }

            // Every child of the radio group is cast to CircleInRadioButton. Each child is tinted
            // dark grey and handed to ChooseWhatToRunHelper together with currSeq and the fragment
            // manager.
            private View createPage1(ViewGroup container) {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                View page = inflater.inflate(R.layout.material_dialog_additional_settings_1, null, false);
                container.addView(page);

                ViewGroup radioGrp = (ViewGroup) page.findViewById(R.id.radioGroup);
                CircleInRadioButton btn;

                for(int i =0; i< radioGrp.getChildCount(); i++) {
                    btn = (CircleInRadioButton) radioGrp.getChildAt(i);
                    btn.setRadioDrawableColor(root.getResources().getColor(R.color.dark_grey));
                    ChooseWhatToRunHelper.chooseWhatToRun(btn, currSeq, fragmentManager);
                }
                return page;
            }

            // The ringtone button's context is cast to MainActivity. If the cast or the picker
            // throws, the exception is caught and the click does nothing.
            private View createPage2(ViewGroup container) {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                View page = inflater.inflate(R.layout.material_dialog_additional_settings_2, null, false);
                container.addView(page);
                Button btnSetRingtone = (Button) page.findViewById(R.id.setRingtone);
                btnSetRingtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            ((MainActivity)v.getContext()).setRingtonePickedListener(new RingtonePicker.RingtonePickedListener() {
                                @Override
                                public void onRingtonePicked(
                                        final Uri sound
                                ) {
                                    // Written straight into the alarm object when the picker
                                    // returns, independent of the save button.
                                    alarmData.alarmSound = sound;
                                }
                            });
                            ((MainActivity)v.getContext()).startRingtonePicker(alarmData);
                        }
                        catch(Exception e) {
                        }
                    }
                });
                return page;
            }
        };
    }

    /**
     * Without clip-path support, a white drawable (centered or not) is set as the background
     * instead. With support, only the centered variant gets its own drawable, and the non-centered
     * one keeps the layout's background.
     */
    private void initBackground(
            final boolean isCentered
    ) {
        if(!SDKVersionHelper.isClipPathSupported()) {
            if(isCentered)
                dialog_container.setBackgroundResource(R.drawable.dialof_background_centered_white);
            else
                dialog_container.setBackgroundResource(R.drawable.dialog_background_white);
        }
        else {
            if(isCentered)
                dialog_container.setBackgroundResource(R.drawable.dialof_background_centered);
        }
    }

    /**
     * Converts dp to pixels. At density 2, for example, the radius is 30px, the side padding 14px
     * and the bottom padding 36px.
     */
    private void initCLipPAthVAriables(
            final Activity activity,
            final float dialogHeight
    ) {
        clipPath = new Path();
        radius = activity.getResources().getDisplayMetrics().density * 15;
        paddingSides = activity.getResources().getDisplayMetrics().density * 7;
        paddingBottom = activity.getResources().getDisplayMetrics().density * 18;
        // setClipPath needs this view. Its top offset also shifts the clip into the blur view's
        // own coordinates.
        blur = (BlurBehindView) root.findViewById(R.id.blur);
    }

    /**
     * Stop points are read in the first pre-draw, when the icons are laid out and getLeft and
     * getWidth hold real values. The listener then removes itself so the points are added only
     * once. For example, an icon at left 100 with width 65 gives a first stop at x = 110.
     */
    private void initJellyContainer() {
        jellyPageIndicator = (JellyPageIndicator) root.findViewById(R.id.jelly_page_indicator);
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View ic = root.findViewById(R.id.ic_1);
                jellyPageIndicator.addStopPoint(
                        new PointF(ic.getLeft() + ic
                                .getWidth()/6.5f,0));
                ic = root.findViewById(R.id.ic_2);
                jellyPageIndicator.addStopPoint(
                        new PointF(ic.getLeft() + ic
                                .getWidth()/5f,0));

                List<Integer> colors = new ArrayList<>();
                colors.add(Color.parseColor("#43A4B6"));
                colors.add(Color.parseColor("#519494"));
                // One color per stop point, in page order.
                jellyPageIndicator.setColors(colors);
                // Puts the indicator on page 0 before the user scrolls.
                jellyPageIndicator.seekJelly(0,0);

                root.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    private void initViewPager() {
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // A limit of 5 exceeds the two pages, so both pages stay instantiated and their views are
        // never destroyed while switching.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(getPagerAdapter());
        viewPager.setOnPageChangeListener(getPageChangeListener());
    }

    /**
     * The Y pivot is the dialog height, so the panel grows from its bottom edge. The X pivot is
     * half the app bar height when not centered, or half the dialog width when centered.
     */
    private void scaleIn(
            final Activity activity,
            final boolean isCentered
    ) {
        dialog_container = root.findViewById(R.id.dialog_container);
        final float dialogHeight = activity.getResources()
                .getDimension(R.dimen.additional_dialog_height);
        dialog_container.setPivotY(dialogHeight);

        if(!isCentered)
            dialog_container.setPivotX(activity.getResources()
                    .getDimension(R.dimen.appbar_height) / 2f);
        else
            dialog_container.setPivotX(activity.getResources()
                    .getDimension(R.dimen.additional_diialog_width) / 2f);

        // X and Y use the same tension and friction so the two scales move in step. Only the X
        // animator's updates drive the clip path.
        ReboundObjectAnimator objectAnimatorX = ReboundObjectAnimator
                .ofFloat(dialog_container, "ScaleX", 0.0f, 1.0f)
                .setTension(38f)
                .setFriction(7f);
        objectAnimatorX.start();

        ReboundObjectAnimator
                .ofFloat(dialog_container, "ScaleY", 0.0f, 1.0f)
                .setTension(38f)
                .setFriction(7f)
                .start();

        // Runs before the update listener is attached, so blur and the paddings are set before the
        // first setClipPath call.
        initCLipPAthVAriables(activity, dialogHeight);
        objectAnimatorX.addUpdateListener(new ReboundObjectAnimator
                .ReboundUpdateListener() {
            @Override
            public void onAnimationUpdate(
                    final float value
            ) {
                setClipPath(dialog_container, value);
            }
        });

    }

    private View.OnClickListener selectPage1() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The speed is set before the smooth setCurrentItem so this jump uses it.
                if(scroller != null)
                    scroller.setScrollAtFixedSpeed(450);
                viewPager.setCurrentItem(0, true);
            }
        };
    }

    private View.OnClickListener selectPage2() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(scroller != null)
                    scroller.setScrollAtFixedSpeed(450);
                viewPager.setCurrentItem(1, true);
            }
        };
    }

    /**
     * The value is the current scale. The hit rect reflects the view's current scale in parent
     * coordinates, and insets and radius scale with the value. At value 1 and density 2, with hit
     * rect (0,100,400,500) and blur top 100, the clip is (14,14,388,364) with radius 30.
     */
    private void setClipPath(
            final View dialogView,
            final float value
    ) {
        clipPath.reset();

        /*
         *      Creating clip path using the different edges as parts of it
         *      Strange coordinate combinations is due to the fact that a dialog
         *      is very bound to its root view
         */
        Rect dialogRect = new Rect();
        dialogView.getHitRect(dialogRect);

        final float fixedPaddingSides = value * paddingSides;
        final float fixedPaddingBottom = value * paddingBottom;
        final RectF clipRect =
                new RectF(
                        dialogRect.left + fixedPaddingSides,
                        dialogRect.top + fixedPaddingSides - blur.getTop(),
                        dialogRect.right - fixedPaddingSides + 2,
                        dialogRect.bottom - fixedPaddingBottom - blur.getTop()
                );

        final float fixedRadius = radius * value;
        clipPath.addRoundRect(clipRect, fixedRadius, fixedRadius , Path.Direction.CW);

        blur.setClipPath(clipPath);
    }

    /**
     * Tapping root anywhere outside a child that takes clicks closes the panel. The two icons jump
     * to their pages, next toggles pages, and save commits.
     */
    private void setOnclickListeners() {
        root.setOnClickListener(getExitClickListener());
        root.findViewById(R.id.ic_1).setOnClickListener(selectPage1());
        root.findViewById(R.id.ic_2).setOnClickListener(selectPage2());
        root.findViewById(R.id.next).setOnClickListener(getNextClick());
        root.findViewById(R.id.save).setOnClickListener(getSaveClick());
    }

    /**
     * Replaces ViewPager's private mScroller field with a FixedSpeedScroller. If the field is
     * missing or inaccessible, the exception is caught and scroller stays null.
     */
    private void setScrollSpeedUsingRefection() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new FixedSpeedScroller(viewPager.getContext(), new DecelerateInterpolator(1.5f));
            scrollerField.set(viewPager, scroller);
        }
        catch (NoSuchFieldException
                | IllegalArgumentException
                | IllegalAccessException e
        ) {
        }
    }

    /**
     * The top margin is marginTop minus the dialog height, so the panel's bottom lands at
     * marginTop. For example, marginTop 900 with a 300px dialog gives a margin of 600. The panel
     * is always attached under R.id.alarms_root.
     */
    public static AdditionalSettingsDialog showAdditionalSettingsDialog(
            final Activity activity,
            final int marginTop,
            final boolean isCentered,
            final AlarmData data
    ) {
        final int dialogTopMargin =
                (int) (marginTop - activity.getResources().getDimension(R.dimen.additional_dialog_height));

        return new AdditionalSettingsDialog(
                activity,
                R.id.alarms_root,
                R.layout.material_dialog_additional_settings,
                dialogTopMargin,
                isCentered,
                data);

    }

    public View.OnClickListener getExitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeContainer();
            }
        };
    }

    /**
     * Toggles between the two pages: from page 0 it goes to page 1, and from any other page to
     * page 0.
     */
    public View.OnClickListener getNextClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(scroller != null)
                    scroller.setScrollAtFixedSpeed(450);
                final int currentIdx = viewPager.getCurrentItem();
                if(currentIdx == 0)
                    viewPager.setCurrentItem(1,true);
                else
                    viewPager.setCurrentItem(0,true);
            }
        };
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                    final int position,
                    final float positionOffset,
                    final int positionOffsetPixels
            ) {
                // Passes the page and scroll fraction through. For example, halfway from page 0 to
                // page 1 calls seekJelly(0, 0.5).
                jellyPageIndicator.seekJelly(position,positionOffset);
            }

            @Override
            public void onPageSelected(final int position) { }

            @Override
            public void onPageScrollStateChanged(final int state) { }
        };
    }

    public View.OnClickListener getSaveClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // JSON is written and the listener notified only when a listener is set. The panel
                // closes either way.
                if(editedListener != null) {
                    currSeq.scannedCode = "";
                    alarmData.setBarcodeJSON(alarmSequence.getJSONRepresentation());
                    editedListener.onDataEdited(alarmData);
                }
                getExitClickListener().onClick(v);
            }
        };
    }

    /**
     * Makes removeContainer run once per instance. It is never reset, so repeated taps during the
     * exit animation are ignored.
     */
    boolean isExiting = false;

    /**
     * Shrinks from the current scale to 0 over 350ms, updating both scales and the clip on each
     * frame. At the end, root is removed from its parent.
     */
    public void removeContainer() {
        if(!isExiting) {
            isExiting = true;
            final ValueAnimator animator =
                    ValueAnimator
                            .ofFloat(dialog_container.getScaleX(), 0f)
                            .setDuration(350);
            animator.setInterpolator(new QuintInOut());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    Float
                            value = (Float) animation.getAnimatedValue();
                    dialog_container.setScaleX(value);
                    dialog_container.setScaleY(value);
                    setClipPath(dialog_container, value);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    ((ViewGroup) root.getParent()).removeView(root);
                }
            });

            // The listener is told before the animation starts, not when the panel is gone.
            if(dismissedListener != null) {
                dismissedListener.onDismiss();
            }

            animator.start();
        }
    }

    public interface DataEditedListener {
        public void onDataEdited(
                AlarmData data
        );
    }

    /**
     * Passing null makes save skip the JSON write and notification.
     */
    public void setDataEditedListener(
            DataEditedListener listener
    ) {
        this.editedListener = listener;
    }

    public void setDismissedListener(
            final DismissedListener listener
    ) {
        this.dismissedListener = listener;
    }

}
