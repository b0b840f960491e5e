/*
 * Hosts a five-page wizard that edits one step of an alarm sequence. The sequence arrives as JSON
 * in the fragment arguments and is parsed in onCreate. The pages are built lazily by the pager
 * adapter, each wrapped in an inner view holder that reads the current item, currSeq, when built
 * and writes user changes back into it. Page changes are blocked until a turn-off method is chosen
 * on the first page, which can open a full-screen barcode scanner laid over the pager. On save or
 * back, the whole sequence is serialised again and handed to MainActivity.
 */
package net.dalmetia.mr2.material.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.StepExpansion;
import net.dalmetia.mr2.material.ChooseWhatToRunHelper;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.RingtonePicker;
import net.dalmetia.mr2.material.animation.CenterWaveInView;
import net.dalmetia.mr2.material.animation.FixedSpeedScroller;
import net.dalmetia.mr2.material.animation.MenuAndBackButton;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;
import net.dalmetia.mr2.material.dialogs.RegisterFlicButtonDialog;
import net.dalmetia.mr2.material.disablealarm.circular.LineBurstView;
import net.dalmetia.mr2.material.view.AnimatedCubicPathView;
import net.dalmetia.mr2.material.view.CircleInRadioButton;
import net.dalmetia.mr2.material.view.JellyPageIndicator;

import no.velmetia.transition.TFragment;
import no.velmetia.transition.interpolator.QuintInOut;

/**
 * Holds the step being edited in currSeq and the whole sequence in alarmSeq; every page holder
 * reads and writes currSeq through the enclosing instance.
 */
public class AddStepFragment extends TFragment
{

    public static final String SEQUENCE_STEP_DATA = "SEQUENCE_STEP_DATA";
    ViewPager       viewPager;
    Step2ViewHolder s2;
    Step1ViewHolder s1;
    Step4ViewHolder s4;
    Step5ViewHolder s5;
    ZBarScannerView scannerView;
    /**
     * Decides what backPressed does: true while a scanner view is laid over the pager, so back
     * closes the scanner instead of leaving the fragment.
     */
    boolean         isScannerPresent = false;
    ViewGroup       rootView;
    private View save, next;
    /**
     * Both defaults are replaced in onCreate, so they only matter if a field is read before that
     * runs.
     */
    AlarmSequenceItemData currSeq              = new AlarmSequenceItemData();
    AlarmSequence         alarmSeq             = new AlarmSequence();
    /**
     * Argument keys read in onCreate: the serialised sequence and the index of the step to edit
     * within it.
     */
    public static final String SEQUENCE_STEP_EDIT_JSON_EXTRA = "SEQUENCE_STEP_EDIT_JSON_EXTRA";
    public static final String SEQUENCE_STEP_EDIT_PAGE_EXTRA = "SEQUENCE_STEP_EDIT_PAGE_EXTRA";

    /**
     * Stays null if the reflective swap in setScrollSpeedUsingRefection fails, so every caller
     * checks it before setting a speed.
     */
    FixedSpeedScroller scroller;
    private JellyPageIndicator jellyPageIndicator;
    Step3ViewHolder    s3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null and carry the sequence JSON; the page index defaults to 0,
        // so the first item is edited when no index is given.
        alarmSeq = new AlarmSequence(getArguments().getString(SEQUENCE_STEP_EDIT_JSON_EXTRA));
        int i = getArguments().getInt(SEQUENCE_STEP_EDIT_PAGE_EXTRA, 0);
        // The step pages write into this fetched item, while getStepJson and backPressed serialise
        // alarmSeq.
        currSeq = alarmSeq.seqItems.get(i);

    }

    /**
     * Animates the LinearLayout weight of the next button from its current value to toV over 400
     * ms. Callers pass 0 on the last page to collapse it and 1 elsewhere to restore it.
     */
    private void animateNextWight(float toV)
    {
        final LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) next.getLayoutParams();
        // Skipping equal values stops every page change from restarting a no-op animation.
        if (toV != lay.weight)
        {
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(lay.weight, toV).setDuration(400);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimator)
                {
                    float currWeight = (float) updatedAnimator.getAnimatedValue();
                    // Changing the weight in LayoutParams alone does not re-measure, so each frame
                    // also requests a layout.
                    lay.weight = currWeight;
                    next.requestLayout();
                }
            });
            valueAnimator.setInterpolator(new QuintInOut());
            valueAnimator.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the layout's root params are not applied against the
        // container.
        rootView = (ViewGroup) inflater.inflate(R.layout.material_add_step_fragment, null, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // Must run before the adapter and page listener are attached, because onPageSelected reads
        // next and its parent.
        setupButtons();
        // With five pages and a limit of 5, every page is kept once built, so the s1 to s5 holders
        // are not destroyed and rebuilt while the user swipes back and forth.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(getPagerAdapter());
        viewPager.setOnPageChangeListener(getPageChangeListener());

        initJellyContainer();
        initTabsClick();
        // Runs after the adapter is set; if the ViewPager field is not found, the default scroller
        // stays and scroller remains null.
        setScrollSpeedUsingRefection();
        return rootView;
    }

    /**
     * Maps positions to holders: 0 turn-off method, 1 the radio group, 3 description, 4 the extra
     * settings, and any other position, in practice 2, the delay page.
     */
    private PagerAdapter getPagerAdapter()
    {
        return new PagerAdapter()
        {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                container.removeView((View) object);
            }

            @Override
            public int getCount()
            {
                return 5;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                View inflateView;
                if (position == 0)
                {
                    // Each call builds a fresh holder and overwrites the field, so the fragment
                    // always points at the most recently instantiated page.
                    s1 = new Step1ViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.material_add_step_1, null, false));

                    container.addView(s1.root);
                    inflateView = s1.root;

                }
                else if (position == 1)
                {
                    s2 = new Step2ViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.material_add_step_2, null, false));

                    container.addView(s2.root);
                    inflateView = s2.root;
                }
                else if (position == 3)
                {
                    s4 = new Step4ViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.material_add_step_4, null, false));
                    container.addView(s4.root);
                    inflateView = s4.root;
                }
                else if (position == 4)
                {
                    s5 = new Step5ViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.material_add_step_5, null, false));
                    container.addView(s5.root);
                    inflateView = s5.root;
                }
                else
                {
                    s3 = new Step3ViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.material_add_step_3, null, false));
                    container.addView(s3.root);
                    inflateView = s3.root;
                }


                // The page root is both added to the container and returned as the key object,
                // which is why isViewFromObject can compare by identity.
                return inflateView;
            }

            @Override
            public boolean isViewFromObject(View view, Object o)
            {
                return view == o;
            }
        };
    }

    /**
     * Builds a listener for the step icon at index. Nothing happens until a turn-off method is
     * chosen, matching the swipe block.
     */
    private View.OnClickListener getTabClick(final int index)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currSeq.turnOffMethod != AlarmSequenceItemData.TurnOffMethod.HAS_NOT_BEEN_CHOSEN)
                {
                    if (scroller != null)
                    {
                        // Scroll time grows with distance but never drops below 600 ms: jumping
                        // from page 0 to 3 gives 3 × 400 = 1200 ms, while a neighbouring page
                        // gives 400, raised to 600.
                        scroller.setScrollAtFixedSpeed(Math.max(600, Math.abs(viewPager.getCurrentItem() - index) * 400));
                    }
                    viewPager.setCurrentItem(index, true);
                }
            }
        };
    }

    /**
     * Advances one page with the same gate as the tab clicks. On the last page the requested index
     * is past the end, and ViewPager clamps it, so nothing moves.
     */
    private void goToNextPage()
    {
        if (currSeq.turnOffMethod != AlarmSequenceItemData.TurnOffMethod.HAS_NOT_BEEN_CHOSEN)
        {
            if (scroller != null)
            {
                scroller.setScrollAtFixedSpeed(600);
            }
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * The icon positions are only known after layout, so the stop points are taken in a pre-draw
     * pass instead of here.
     */
    private void initJellyContainer()
    {
        final ViewGroup step_icons_container = (ViewGroup) rootView.findViewById(R.id.step_icons_container);
        jellyPageIndicator = (JellyPageIndicator) rootView.findViewById(R.id.jelly_page_indicator);
        step_icons_container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                Rect bounds = new Rect();
                // Adds one stop point per icon child, using the centre of its hit rect in the
                // container's coordinates.
                for (int i = 0; i < step_icons_container.getChildCount(); i++)
                {
                    View child = step_icons_container.getChildAt(i);
                    child.getHitRect(bounds);
                    PointF centre = new PointF(bounds.centerX(), bounds.centerY());
                    jellyPageIndicator.addStopPoint(centre);

                }

                // Five colours, one per page in pager order; the indicator blends between them as
                // it moves.
                List<Integer> colors = new ArrayList<>();
                colors.add(Color.parseColor("#2B3F3B"));
                colors.add(Color.parseColor("#F28C33"));
                colors.add(Color.parseColor("#248996"));
                colors.add(Color.parseColor("#E868A2"));
                colors.add(Color.parseColor("#248996"));
                jellyPageIndicator.setColors(colors);
                // Places the indicator at page 0 with no offset before the first draw.
                jellyPageIndicator.seekJelly(0, 0);
                // Removing the listener keeps later redraws from adding the stop points again.
                step_icons_container.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    /**
     * Only four icons are wired, for pages 0 to 3; the last page is reached through the next
     * button or a swipe.
     */
    private void initTabsClick()
    {
        rootView.findViewById(R.id.ic1).setOnClickListener(getTabClick(0));
        rootView.findViewById(R.id.ic2).setOnClickListener(getTabClick(1));
        rootView.findViewById(R.id.ic3).setOnClickListener(getTabClick(2));
        rootView.findViewById(R.id.ic4).setOnClickListener(getTabClick(3));

        LineBurstView.createBurst(getActivity(), rootView.findViewById(R.id.ic1), getResources().getColor(R.color.white));
        LineBurstView.createBurst(getActivity(), rootView.findViewById(R.id.ic3), getResources().getColor(R.color.white));
        LineBurstView.createBurst(getActivity(), rootView.findViewById(R.id.ic2), getResources().getColor(R.color.white));
        LineBurstView.createBurst(getActivity(), rootView.findViewById(R.id.ic4), getResources().getColor(R.color.white));
    }

    /**
     * False installs a touch listener that consumes every event so the user cannot swipe pages;
     * true removes it and swiping works again.
     */
    private void setDisableScanMethodChosen(boolean methodChosen)
    {
        if (!methodChosen)
        {
            viewPager.setOnTouchListener(new View.OnTouchListener()
            {//Disable viewPager swiping
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
        }
        else
        {
            viewPager.setOnTouchListener(null);
        }
    }

    public ViewPager.OnPageChangeListener getPageChangeListener()
    {
        return new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i2)
            {
                // Forwards the page index and scroll fraction, for example page 1 at 0.5 for
                // halfway to page 2, so the indicator follows the finger.
                jellyPageIndicator.seekJelly(i, v);
            }

            @Override
            public void onPageSelected(int i)
            {
                // Every branch below uses the holders, so a selection that arrives before page 1
                // was built is only logged and ignored.
                if (s2 == null)
                {
                    Crashlytics.logException(new Exception("How can weg change ViewPager page when item is Null??"));
                }
                else
                {
                    if (i == 1)
                    {
                        // The page-specific entry effects run each time their page is selected,
                        // not just the first time.
                        s2.showRadioGroup();
                    }
                    if (i == 3)
                    {
                        s4.showEditText();
                    }
                    if (i == 4)
                    {
                        animateNextWight(0f);
                    }
                    else
                    {
                        animateNextWight(1f);
                    }
                    if (i == 2)
                    {
                        s3.animateSplashIn();
                    }


                    // On the first page the bar holding next slides down out of view; before it is
                    // measured next has height 0, so 500 px is used as a fallback distance.
                    if (i == 0)
                    {
                        View view = (View) next.getParent();
                        view.animate().translationY(next.getHeight() == 0 ? 500 : next.getHeight()).setDuration(200).start();
                    }
                    else
                    {
                        View view = (View) next.getParent();
                        // A bar first made visible here starts one full height below its place, so
                        // it slides up instead of popping in.
                        if (view.getVisibility() == View.INVISIBLE)
                        {
                            view.setVisibility(View.VISIBLE);
                            view.setTranslationY(view.getHeight());
                        }
                        view.animate().translationY(0).setDuration(200).start();
                    }
                }


            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        };
    }



    private void setupButtons()
    {

        save = rootView.findViewById(R.id.save);
        next = rootView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextPage();
            }
        });

        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save goes through backPressed, so saving and pressing back share the same
                // serialise-and-notify path.
                backPressed();
            }
        });

        RippleDrawableCompBat.createRipple(save, getResources().getColor(R.color.white));
        RippleDrawableCompBat.createRipple(next, getResources().getColor(R.color.white));
    }

    /**
     * Serialises the whole sequence, not only the step being edited.
     */
    public String getStepJson()
    {

        return alarmSeq.getJSONRepresentation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A result with neither contents nor a format name is ignored; parseActivityResult returns
        // null for request codes that are not its own.
        if (scanResult != null && !(scanResult.getContents() == null && scanResult.getFormatName() == null))
        {
            currSeq.scannedCode = scanResult.getContents();
            // Save is enabled only for a non-empty code; an empty or null scan disables it.
            if (currSeq.scannedCode != null && !currSeq.scannedCode.equals(""))
            {
                save.setEnabled(true);
            }
            else
            {
                save.setEnabled(false);
            }
        }
        // The page advances after every activity result, including results that were not scans;
        // goToNextPage still requires a chosen turn-off method.
        goToNextPage();
    }


    /**
     * Lays a camera scanner over the whole fragment and slides it up from the bottom of the
     * screen. Scan clicks call this after already setting the turn-off method to SCAN, so the
     * result handler's goToNextPage passes its gate even when nothing was read.
     */
    private void startScanner()
    {
        isScannerPresent = true;
        scannerView = new ZBarScannerView(getActivity());
        rootView.addView(scannerView);
        scannerView.setResultHandler(new ZBarScannerView.ResultHandler()
        {
            @Override
            public void handleResult(Result result)
            {
                // Only a non-null result sets the code and marks scan as the chosen method; either
                // way the scanner closes and the pager moves on.
                if (result.getContents() != null)
                {
                    currSeq.scannedCode = result.getContents();
                    setDisableScanMethodChosen(true);
                    s1.scan.setChecked(true);
                    s1.button.setChecked(false);
                    s1.flicButton.setChecked(false);
                }
                removeScannerView();
                goToNextPage();
            }
        });
        scannerView.startCamera();
        // Starts one full screen height below, from heightPixels, and ends at 0 over 500 ms, the
        // reverse of removeScannerView.
        ObjectAnimator scannerAnim = ObjectAnimator.ofFloat(scannerView, View.TRANSLATION_Y, getResources().getDisplayMetrics().heightPixels, 0).setDuration(500);
        scannerAnim.setInterpolator(new QuintInOut());
        scannerAnim.start();
        // The arrow turns white over the camera preview and back to gray in removeScannerView.
        fadeBackArrowToWhite();

    }


    @Override
    protected void backPressed()
    {
        // Without a scanner, the sequence JSON is sent to the activity. Any exception, such as a
        // failed cast when the host is not MainActivity, is swallowed, so leaving the fragment
        // still goes ahead.
        if (!isScannerPresent)
        {
                try
                {
                    ((MainActivity) getActivity()).notifySequenceDataChanged(alarmSeq.getJSONRepresentation());
                }
                catch (Exception e)
                {
                }
                super.backPressed();
        }
        else
        {
            // With a scanner open, back only closes it, blocks swiping again and unchecks all
            // three method choices.
            removeScannerView();
            setDisableScanMethodChosen(false);
            s1.scan.setChecked(false);
            s1.flicButton.setChecked(false);
            s1.button.setChecked(false);

        }
    }


    /**
     * Requires scannerView to be non-null. The camera stops at once, while the view is only
     * removed when its 500 ms slide-out ends.
     */
    protected void removeScannerView()
    {
        scannerView.stopCamera();
        // The view is captured so the delayed removal acts on this instance even if scannerView is
        // reassigned during the animation.
        final ZBarScannerView removedView = scannerView;
        final ObjectAnimator defaultObjectAnimator = ObjectAnimator.ofFloat(scannerView, View.TRANSLATION_Y, 0, getResources().getDisplayMetrics().heightPixels).setDuration(500);
        defaultObjectAnimator.setInterpolator(new QuintInOut());
        defaultObjectAnimator.start();
        defaultObjectAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                rootView.removeView(removedView);
                // A scanner opened again during the slide-out stays.
                if (scannerView == removedView)
                {
                    scannerView = null;
                }

            }
        });
        // The flag clears right away, not at the end of the animation, so a back press during the
        // slide-out already leaves the fragment.
        isScannerPresent = false;
        fadeBackArrowToBlack();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Puts the arrow back to gray on every start, since a scanner open before the fragment
        // stopped left it white.
        fadeBackArrowToBlack();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The camera is released on pause; the view itself stays in place.
        if (scannerView != null)
        {
            scannerView.stopCamera();
        }
    }

    /**
     * Callback contract that receives a serialised step or sequence as JSON.
     */
    public interface AlarmStepSaveListener
    {
        public void onSaveAlarmStep(String json);
    }

    /**
     * Binds the last page, the extra settings that apply only when the override checkbox is
     * checked. It restores every control from currSeq.stepExpansion and writes each change
     * straight back.
     */
    public class Step5ViewHolder
    {
        public View     root;
        private AnimatedCubicPathView path;
        private Button                ringtoneOverride;
        private CheckBox             taskAutoRun;
        private CheckBox             autoKill;
        private CheckBox             overrideEnabled;
        private SeekBar              volume;
        private Switch               vibrate;
        private EditText             fadeIn;
        private EditText             autoEndTimer;


        public Step5ViewHolder(View root)
        {
            this.root = root;
            path = (AnimatedCubicPathView) root.findViewById(R.id.path);
            ringtoneOverride = (Button) root.findViewById(R.id.ringtoneOverride);
            taskAutoRun = (CheckBox) root.findViewById(R.id.auto_end);
            autoKill = (CheckBox) root.findViewById(R.id.auto_kill);
            overrideEnabled = (CheckBox) root.findViewById(R.id.overrideEnabled);

            volume = (SeekBar) root.findViewById(R.id.volume);
            vibrate = (Switch) root.findViewById(R.id.vibrate_check);


            fadeIn = (EditText) root.findViewById(R.id.fade_in);
            autoEndTimer = (EditText) root.findViewById(R.id.auto_end_timer);


            // This listener is attached before the state is restored, so the setChecked call below
            // can fire it and write the same value back.
            overrideEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                {
                    currSeq.stepExpansion.overrideEnabled = checked;
                    if (checked)
                    {
                        enabledThemOthers();
                    }
                    else
                    {
                        disableThemOthers();
                    }
                }
            });

            // Created before any checkbox is restored, because the override listener attached
            // above already dereferences stepExpansion.
            if (currSeq.stepExpansion == null)
            {
                currSeq.stepExpansion = new StepExpansion();
            }


            taskAutoRun.setChecked(currSeq.stepExpansion.autoRunEndTask);
            autoKill.setChecked(currSeq.stepExpansion.autoStopAlarm);
            overrideEnabled.setChecked(currSeq.stepExpansion.overrideEnabled);

            // Volume is stored as a fraction and shown as a percentage: 0.75 becomes progress 75,
            // and the listener below turns 75 back into 0.75.
            volume.setProgress((int) (currSeq.stepExpansion.volume * 100f));
            vibrate.setChecked(currSeq.stepExpansion.vibrationOnOff);


            fadeIn.setText(currSeq.stepExpansion.fadeInMinutes + "");
            autoEndTimer.setText(currSeq.stepExpansion.secondsBeforeAutoEnd + "");


            // setChecked fires no listener when the state does not change, so the enabled state is
            // applied here explicitly as well.
            if (currSeq.stepExpansion.overrideEnabled)
            {
                enabledThemOthers();
            }
            else
            {
                disableThemOthers();
            }

            // These listeners are attached after the restore, so the saved values do not trigger
            // them; a saved pair with both boxes checked stays as loaded.
            taskAutoRun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    currSeq.stepExpansion.autoRunEndTask = b;
                    // Checking the end task unchecks auto kill, whose own listener then stores
                    // false and dims the timer.
                    if (b)
                    {
                        autoKill.setChecked(false);
                    }
                }
            });

            autoKill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    currSeq.stepExpansion.autoStopAlarm = b;
                    // The timer controls follow auto kill: enabled only while it is checked.
                    configureAutoEndTimerSetting(b);
                    if (b)
                    {
                        taskAutoRun.setChecked(false);
                    }
                }
            });


            ringtoneOverride.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        final MainActivity activity = (MainActivity) getActivity();
                        // The listener is registered on the activity before the picker opens, and
                        // it stores the chosen URI as a string. Any exception from the cast, the
                        // parse or the picker call is swallowed.
                        activity.setRingtonePickedListener(new RingtonePicker.RingtonePickedListener()
                        {
                            @Override
                            public void onRingtonePicked(Uri ringtoneURI)
                            {
                                currSeq.stepExpansion.ringtoneOverride = ringtoneURI.toString();
                            }
                        });
                        activity.startRingtonePickerShowSilents(Uri.parse(currSeq.stepExpansion.ringtoneOverride));
                    }
                    catch (Exception e)
                    {
                    }

                }
            });


            root.findViewById(R.id.inc_fade_in).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Fade-in changes by one minute per press; the decrement below clamps at 0.
                    currSeq.stepExpansion.fadeInMinutes += 1;
                    fadeIn.setText(currSeq.stepExpansion.fadeInMinutes + "");
                }
            });

            root.findViewById(R.id.dec_fade_in).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    currSeq.stepExpansion.fadeInMinutes -= 1;
                    if (currSeq.stepExpansion.fadeInMinutes <= 0)
                    {
                        currSeq.stepExpansion.fadeInMinutes = 0;
                    }
                    fadeIn.setText(currSeq.stepExpansion.fadeInMinutes + "");
                }
            });
            root.findViewById(R.id.inc_auto_end_timer).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The auto-end timer moves in steps of 5 seconds and clamps at 0: from 5 a
                    // press gives 0, and from 3 the result −2 is raised to 0.
                    currSeq.stepExpansion.secondsBeforeAutoEnd += 5;
                    autoEndTimer.setText(currSeq.stepExpansion.secondsBeforeAutoEnd + "");
                }
            });

            root.findViewById(R.id.dec_auto_end_timer).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    currSeq.stepExpansion.secondsBeforeAutoEnd -= 5;
                    if (currSeq.stepExpansion.secondsBeforeAutoEnd <= 0)
                    {
                        currSeq.stepExpansion.secondsBeforeAutoEnd = 0;
                    }
                    autoEndTimer.setText(currSeq.stepExpansion.secondsBeforeAutoEnd + "");
                }
            });

            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                {
                    currSeq.stepExpansion.volume = (i / 100f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    currSeq.stepExpansion.vibrationOnOff = b;
                }
            });


            RippleDrawableCompBat.createRipple(ringtoneOverride, Color.parseColor("#E868A2"));
            RippleDrawableCompBat.createRipple(taskAutoRun, Color.parseColor("#E868A2"));
            RippleDrawableCompBat.createRipple(autoKill, Color.parseColor("#E868A2"));


            // The override switch and the buy prompt depend on hasProduct for the step expansion
            // SKU; without it the override cannot be turned on, so the other controls stay
            // disabled.
            overrideEnabled.setEnabled(ShoppingFragment.hasProduct(ShoppingFragment.STEP_EXPANSION_SKU));
            if (ShoppingFragment.hasProduct(ShoppingFragment.STEP_EXPANSION_SKU))
            {
                root.findViewById(R.id.buyPlease).setVisibility(View.GONE);
            }

        }

        /**
         * Dims the timer container to 25 percent alpha and disables its buttons and field when
         * off; restores full alpha and enables them when on.
         */
        private void configureAutoEndTimerSetting(boolean enabled)
        {
            if (enabled)
            {
                root.findViewById(R.id.auto_end_timer_container).setAlpha(1f);
            }
            else
            {
                root.findViewById(R.id.auto_end_timer_container).setAlpha(0.25f);
            }
            root.findViewById(R.id.dec_auto_end_timer).setEnabled(enabled);
            root.findViewById(R.id.inc_auto_end_timer).setEnabled(enabled);
            autoEndTimer.setEnabled(enabled);

        }

        /**
         * Disables every setting on the page except the override checkbox, including the timer.
         */
        private void disableThemOthers()
        {
            taskAutoRun.setEnabled(false);
            autoKill.setEnabled(false);
            ringtoneOverride.setEnabled(false);
            root.findViewById(R.id.fade_in_container).setAlpha(0.25f);
            root.findViewById(R.id.dec_fade_in).setEnabled(false);
            root.findViewById(R.id.inc_fade_in).setEnabled(false);

            fadeIn.setEnabled(false);
            configureAutoEndTimerSetting(false);
            root.findViewById(R.id.volume).setEnabled(false);
            root.findViewById(R.id.vibrate_check).setEnabled(false);

        }

        /**
         * Re-enables the settings, but the timer's state depends on the current auto kill box
         * rather than being forced on.
         */
        private void enabledThemOthers()
        {
            taskAutoRun.setEnabled(true);
            autoKill.setEnabled(true);
            ringtoneOverride.setEnabled(true);
            root.findViewById(R.id.fade_in_container).setAlpha(1f);
            root.findViewById(R.id.dec_fade_in).setEnabled(true);
            root.findViewById(R.id.inc_fade_in).setEnabled(true);
            fadeIn.setEnabled(true);
            root.findViewById(R.id.volume).setEnabled(true);
            root.findViewById(R.id.vibrate_check).setEnabled(true);

            configureAutoEndTimerSetting(autoKill.isChecked());//timer only applies when auto kill is on
        }
    }

    /**
     * Binds the description page, restoring the saved text and storing every edit into
     * currSeq.description.
     */
    public class Step4ViewHolder
    {
        public View     root;
        private AnimatedCubicPathView path;
        private EditText              descriptionEditText;

        public Step4ViewHolder(View root)
        {
            this.root = root;
            path = (AnimatedCubicPathView) root.findViewById(R.id.path);
            descriptionEditText = (EditText) root.findViewById(R.id.description_edittext);
            descriptionEditText.setText(currSeq.description);
            descriptionEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Writing on each change means no explicit save step is needed for the
                    // description.
                    currSeq.description = editable.toString();
                }
            });
            RippleDrawableCompBat.createRipple(descriptionEditText, Color.parseColor("#E868A2"));
        }

        /**
         * Shows the path and drops the field into place: it starts a quarter of its height above,
         * for example −50 for a 200 px field, then slides to 0 over 1200 ms after a 250 ms delay.
         */
        public void showEditText()
        {
            path.setVisibility(View.VISIBLE);
            // getHeight() / 4 is integer division, so a 150 px field starts at −37, not −37.5.
            descriptionEditText.setTranslationY(-descriptionEditText.getHeight() / 4);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(descriptionEditText, View.TRANSLATION_Y, -descriptionEditText.getHeight() / 4, 0).setDuration(1200);
            objectAnimator.setStartDelay(250);
            objectAnimator.setInterpolator(new QuintInOut());
            objectAnimator.start();
        }
    }

    /**
     * Both helpers look up the menu button in the activity and do nothing when it is absent; the
     * black variant calls fadeToGray.
     */
    private void fadeBackArrowToBlack()
    {
        final MenuAndBackButton menuAndBackButton = (MenuAndBackButton) getActivity().findViewById(R.id.menu_btn);
        if (menuAndBackButton != null)
        {
            menuAndBackButton.fadeToGray();
        }
    }

    private void fadeBackArrowToWhite()
    {
        final MenuAndBackButton menuAndBackButton = (MenuAndBackButton) getActivity().findViewById(R.id.menu_btn);
        if (menuAndBackButton != null)
        {
            menuAndBackButton.fadeToWhite();
        }
    }


    /**
     * Binds the delay page, which shows minutesSnooze and edits it through a time picker.
     */
    public class Step3ViewHolder
    {
        public View     root;
        TextView tv;

        public Step3ViewHolder(View root)
        {
            this.root = root;
            tv = (TextView) root.findViewById(R.id.delay_before_next_step);
            tv.setText(getResources().getString(R.string.seq_step_delay_minutes, currSeq.minutesSnooze));
            RippleDrawableCompBat.createRipple(tv, Color.parseColor("#248996"));
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The picker always opens at 0:10 in 24-hour mode rather than at the stored
                    // value, and Cancel leaves the value unchanged.
                    TimePickerDialog tpd = new TimePickerDialog(tv.getContext(), new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2)
                        {
                            // Hours and minutes are folded into minutes: 1:30 gives 1 × 60 + 30 =
                            // 90.
                            currSeq.minutesSnooze = (i * 60 + i2);
                            tv.setText(getResources().getString(R.string.seq_step_delay_minutes, currSeq.minutesSnooze));
                        }
                    }, 0, 10, true);
                    tpd.show();
                }
            });
        }

        public void animateSplashIn()
        {
            // Plays the wave-in effect on the delay label each time this page is selected.
            CenterWaveInView.doWaveInAnimForView(root.findViewById(R.id.delay_before_next_step), new OvershootInterpolator(), 700L, getResources().getColor(R.color.transparent), true);
        }
    }

    /**
     * Binds the page that chooses what runs; the radio group is configured only when the page is
     * selected.
     */
    public class Step2ViewHolder
    {
        public View       root;
        private RadioGroup radioGroup;

        public Step2ViewHolder(View root)
        {
            this.root = root;
            radioGroup = (RadioGroup) root.findViewById(R.id.radioGroup);

        }


        /**
         * Runs on each selection of page 1, so the tint and helper setup repeat on every visit.
         */
        public void showRadioGroup()
        {
            radioGroup.setVisibility(View.VISIBLE);
            for (int i = 0; i < radioGroup.getChildCount(); i++)
            {
                // Every child of the group must be a CircleInRadioButton, or this cast throws.
                CircleInRadioButton view = (CircleInRadioButton) radioGroup.getChildAt(i);
                view.setRadioDrawableColor(this.root.getResources().getColor(R.color.lighter_orange));
                ChooseWhatToRunHelper.chooseWhatToRun(view, currSeq, getFragmentManager());
            }
        }
    }

    /**
     * Binds the first page, which picks how the alarm is turned off: scanning a code, a plain
     * button, or a Flic button. Picking a method unblocks swiping and moves to the next page.
     */
    public class Step1ViewHolder
    {
        public  View             root;
        CompoundButton scan;
        CompoundButton button;
        CompoundButton flicButton;

        public Step1ViewHolder(View root)
        {
            this.root = root;
            scan = (CompoundButton) root.findViewById(R.id.use_scanning);
            button = (CompoundButton) root.findViewById(R.id.use_button);


            LineBurstView.createBurst(getActivity(), scan, getResources().getColor(R.color.magneta));
            LineBurstView.createBurst(getActivity(), button, getResources().getColor(R.color.magneta));

            flicButton = (CompoundButton) root.findViewById(R.id.use_flic_button);

            // Restores the one checked box for a saved method. An unchosen method blocks swiping
            // until a choice is made.
            if (currSeq.turnOffMethod != AlarmSequenceItemData.TurnOffMethod.HAS_NOT_BEEN_CHOSEN)
            {
                if (currSeq.turnOffMethod == AlarmSequenceItemData.TurnOffMethod.BUTTON)
                {
                    button.setChecked(true);
                    scan.setChecked(false);
                    flicButton.setChecked(false);

                }
                else if (currSeq.turnOffMethod == AlarmSequenceItemData.TurnOffMethod.SCAN)
                {
                    button.setChecked(false);
                    scan.setChecked(true);
                    flicButton.setChecked(false);
                }
                else if (currSeq.turnOffMethod == AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON)
                {
                    button.setChecked(false);
                    scan.setChecked(false);
                    flicButton.setChecked(true);
                }
            }
            else
            {
                setDisableScanMethodChosen(false);
            }

            scan.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The method is set and the old code cleared before the scanner opens, and the
                    // box is checked only when a result arrives; back cancels this by unchecking
                    // all boxes.
                    currSeq.turnOffMethod = AlarmSequenceItemData.TurnOffMethod.SCAN;
                    currSeq.scannedCode = "";
                    startScanner();
                }
            });

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setDisableScanMethodChosen(true);
                    scan.setChecked(false);
                    flicButton.setChecked(false);
                    button.setChecked(true);
                    currSeq.turnOffMethod = AlarmSequenceItemData.TurnOffMethod.BUTTON;
                    // The advance is posted 300 ms later; the method is already set by then, so
                    // the gate in goToNextPage passes.
                    scan.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            goToNextPage();
                        }
                    }, 300);
                }
            });

            // The Flic option is hidden only when the global setting is off and this step does not
            // already use Flic, so a saved Flic step stays editable.
            if ((!MRGlobalSettingsFragment.isFlicButtonOn(getActivity().getApplicationContext())) && currSeq.turnOffMethod != AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON)
            {
                flicButton.setVisibility(View.GONE);
            }
            else
            {
                flicButton.setVisibility(View.VISIBLE);
            }

            flicButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Unchecked at once so the box stays off unless registration succeeds;
                    // canceling the dialog changes nothing.
                    flicButton.setChecked(false);
                    RegisterFlicButtonDialog.newInstance(new RegisterFlicButtonDialog.DialogResultListener()
                    {
                        @Override
                        public void onFlicButtonRegistered(String scannedCode)
                        {
                            currSeq.scannedCode = scannedCode;
                            // The method is set synchronously after this post, so when the post
                            // runs 300 ms later goToNextPage sees FLIC_BUTTON.
                            scan.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    goToNextPage();
                                }
                            }, 300);
                            setDisableScanMethodChosen(true);
                            scan.setChecked(false);
                            button.setChecked(false);
                            flicButton.setChecked(true);
                            currSeq.turnOffMethod = AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON;
                        }

                        @Override
                        public void onCancel()
                        {
                        }
                    }).show(getFragmentManager(), "registerFlicChooserDialog");
                }
            });

        }

    }


    // Replaces the ViewPager's private scroller so page changes run at a fixed speed
    private void setScrollSpeedUsingRefection()
    {
        // Any of the three caught failures leaves the default ViewPager scroller in place and
        // scroller null; the DecelerateInterpolator with factor 1.5 shapes each fixed-time scroll.
        try
        {
            Field mScroller = null;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator(1.5f);
            scroller = new FixedSpeedScroller(viewPager.getContext(), sInterpolator);
            // The setter is applied on the pager instance itself, after setAccessible has opened
            // the private field.
            mScroller.set(viewPager, scroller);
        }
        catch (NoSuchFieldException e)
        {
            // Ignore
        }
        catch (IllegalArgumentException e)
        {
            // Ignore
        }
        catch (IllegalAccessException e)
        {
            // Ignore
        }
    }

}
