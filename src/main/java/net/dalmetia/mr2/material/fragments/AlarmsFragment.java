/*
 * Shows the main alarm screen. On first inflation it builds a scrolling list of alarm cards read
 * from the alarm content provider, then adds either a wake-up graph card or a quotes card, and
 * wires up the overscroll effects, the header fade and a sticky add button. While the fragment is
 * resumed, a Handler-based timer refreshes the clock and the next-alarm text once per second.
 * printInfoAboutCurrentAlarm chooses between snooze, sequence, scheduled and no-alarm text. The
 * back key goes through a listener added in onStart and removed in onStop; each press closes the
 * tutorial, then card dialogs, then open cards, and only then finishes the activity.
 */
package net.dalmetia.mr2.material.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.AlarmStatistics;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.animation.ExpandAnimHelper;
import net.dalmetia.mr2.material.animation.MenuAndBackButton;
import net.dalmetia.mr2.material.disablealarm.TurnOffAlarmSequenceActivityHugeAss;
import net.dalmetia.mr2.material.disablealarm.circular.LineBurstView;
import net.dalmetia.mr2.material.headergraphics.HeaderGraphicsView;
import net.dalmetia.mr2.material.tutorial.CurtainDialog;
import net.dalmetia.mr2.material.tutorial.InfoCurtainDialog;
import net.dalmetia.mr2.material.tutorial.TutorialDialog;
import net.dalmetia.mr2.material.viewholders.AlarmViewHolder;
import net.dalmetia.mr2.material.viewholders.QuotesViewHolder;
import net.dalmetia.mr2.material.viewholders.WakeUpGraphViewHolder;

import no.velmetia.curtainmenu.CurtainMenu;
import no.velmetia.overscroll.OverscrollScrollView;
import no.velmetia.overscroll.OverscrollWebView;
import no.velmetia.overscroll.Overscrollable;
import no.velmetia.overscroll.overscrolltranslator.OffsetTranslator;
import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;

public class AlarmsFragment extends TFragment {
    /**
     * Flags stored in DIALOG_PREF_FILE. FIRST_START is read with a default of true, so a fresh
     * install shows the tutorial. SHOW_NEWS gates the news curtain, which only appears once
     * FIRST_START is false.
     */
    public static final String FIRST_START = "FIRST_START";
    public static final String DIALOG_PREF_FILE = "DIALOG_PREF_FILE";
    public static final String SHOW_NEWS = "SHOW_NEWS_2";
    /**
     * Cached across view recreation: onCreateView builds the tree only while this is null and
     * afterwards returns the same view, so alarm cards are never added twice.
     */
    View root;

    OverscrollScrollView rootScrollView;
    HeaderGraphicsView headerGraphicsView;
    TextView clockTextView;
    TextView nextAlarmTextView;
    View header;
    View charm;
    LinearLayout svcontainer;

    CurtainDialog tutorial;
    /**
     * Shared by the overscroll listeners. They hold the last top-pull amount and whether the
     * header wiggle already fired during the current bounce-back. Both are reset on pull begin and
     * on every ordinary scroll.
     */
    float previousOffsetAmount = 0;
    boolean isBounceThreesFired = false;
    /**
     * A new timer is created in each onResume and stopped in onPause, so only one polling chain is
     * live at a time.
     */
    WatchFaceTimer watchFaceTimer;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        if (root == null) {
            root = layoutInflater.inflate(R.layout.material_fragment_alarms, viewGroup, false);

            findViewsById();

            initScroll();

            initCharm(charm);

            addAlarmViews();

            if (AlarmStatistics.hasEnoughPointsToCreateStatistics()) {
                svcontainer.addView(new WakeUpGraphViewHolder(getActivity()).getRoot());
            } else {
                svcontainer.addView(new QuotesViewHolder(getActivity()).getRoot(),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // showNews requires FIRST_START to be false already, and the tutorial clears that flag
            // only inside its delayed runnable. So on the very first creation only the tutorial is
            // scheduled, and the news curtain can appear on a later creation.
            showGuideOnFirstStartEver();

            showNews();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from another screen resets the menu button and
        // re-enables curtain sliding.
        goToMenuState();

        // Reschedules the next alarm before any text is printed, so the times read afterwards
        // reflect the current alarm table.
        MRAlarmManager.SetNextAlarm(MRApp.appContext);
        // Starts a loop that refreshes the clock and the alarm info every second, until onPause.
        watchFaceTimer = WatchFaceTimer.startTracker(this);
        // Fills the text at once. sendEmptyMessage in startTracking is handled on a later looper
        // pass, so without this call the label would stay stale until then.
        printInfoAboutCurrentAlarm();
        ((MainActivity) getActivity()).setCurrentFragmentTag(getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Never null here, because onResume always runs before onPause and assigns it.
        watchFaceTimer.stopTracking();
    }

    private void addAlarmViews() {

        //get alarms and add views!
        final Cursor cursor = MRApp.appContext.getContentResolver().query(AlarmData.AlarmColumns.CONTENT_URI, null, null, null, "active, time DESC");

        boolean first = true;
        while (cursor.moveToNext()) {
            // The row id is read separately because publish takes it alongside the AlarmData built
            // from the same row.
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            AlarmData alarmData = new AlarmData(cursor);
            AlarmViewHolder alarmViewHolder = new AlarmViewHolder(getActivity(), getTag(), onAlarmDataChanged());
            alarmViewHolder.publish(alarmData, id);

            // Add to top
            svcontainer.addView(alarmViewHolder.getRootView(), 0);


            // Only the first cursor row keeps its animated underline. Since every later card is
            // inserted above it, that card ends up lowest in the list.
            if (!first) {
                // All elements except last should remove the underline line
                View animUnderline = alarmViewHolder.getRootView().findViewById(R.id.animatedPath);
                animUnderline.setVisibility(View.INVISIBLE);
            }
            first = false;

            // The holder is stored as the view tag so isAdditionalDialogOpen and isAlarmOpen can
            // find it by scanning the container's children.
            alarmViewHolder.getRootView().setTag(alarmViewHolder);
        }
        cursor.close();
    }

    @Override
    public void onStart() {
        // Paired with the removal in onStop, so the activity never calls back into a stopped
        // fragment.
        super.onStart();
        ((TActivity) getActivity()).addbackPressedListener(backPressListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((TActivity) getActivity()).removebackPressedListener(backPressListener);
    }

    private void findViewsById() {
        rootScrollView = (OverscrollScrollView) root.findViewById(R.id.scrollView);
        svcontainer = (LinearLayout) rootScrollView.findViewById(R.id.scrollviewRoot);
        header = rootScrollView.findViewById(R.id.morningHeading);
        charm = rootScrollView.findViewById(R.id.charm);
        headerGraphicsView = (HeaderGraphicsView) rootScrollView.findViewById(R.id.header);
        clockTextView = (TextView) rootScrollView.findViewById(R.id.current_time_tv);
        nextAlarmTextView = (TextView) rootScrollView.findViewById(R.id.next_alarm_tv);
    }

    private void initCharm(final View charm) {
        // A click creates an alarm with the default name, persists it through AddNewAlarm (which
        // returns the id used by publish), reschedules the next alarm, and reveals the new card at
        // the top of the list.
        charm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //add and circle reveal an alarm at specified place
                AlarmData alarmData = new AlarmData();
                alarmData.name = charm.getResources().getString(R.string.default_alarm_name);
                long newAlarmId = MRAlarmManager.AddNewAlarm(MRApp.appContext, alarmData);
                MRAlarmManager.SetNextAlarm(MRApp.appContext);

                final AlarmViewHolder viewHolder = new AlarmViewHolder(getActivity(), AlarmsFragment.this.getTag(), onAlarmDataChanged());
                viewHolder.publish(alarmData, newAlarmId);

                // disable layout transitions before adding the view that gets the circular reveal
                svcontainer.setLayoutTransition(null);
                svcontainer.addView(viewHolder.getRootView(), 0);

                // The reveal needs the expanded view's height, which is zero until the new card
                // has been laid out.
                circularRevealWithHeightUpdate(viewHolder);
            }

            private void circularRevealWithHeightUpdate(final AlarmViewHolder alarmViewHolder) {

                // Wait for layout if the expanded view has not been measured yet
                if (alarmViewHolder.expandedView.getHeight() == 0) {
                    alarmViewHolder.expandedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Removes itself first so the reveal runs only once, even if later
                            // layouts change the view.
                            v.removeOnLayoutChangeListener(this);
                            // Stores the measured height in a static field of ExpandAnimHelper,
                            // shared by every card.
                            ExpandAnimHelper.expandedViewHeight = alarmViewHolder.expandedView.getHeight();
                            alarmViewHolder.circularReveal(charm, svcontainer.getWidth(), alarmViewHolder.expandedView.getHeight());
                            // The tag is set only after the reveal starts. Until then, the
                            // back-key scans skip this card.
                            alarmViewHolder.getRootView().setTag(alarmViewHolder);
                        }
                    });
                } else {
                    alarmViewHolder.circularReveal(charm, svcontainer.getWidth(), alarmViewHolder.expandedView.getHeight());
                    alarmViewHolder.getRootView().setTag(alarmViewHolder);

                }

                // Runs on both paths. On the deferred path it happens before the layout callback
                // and its reveal; on the immediate path it comes after circularReveal.
                alarmViewHolder.expandedView.setVisibility(View.INVISIBLE);
            }
        });

        // Attaches a white line-burst effect to the add button.
        LineBurstView.createBurst(getActivity(), charm, getResources().getColor(R.color.white));
    }

    private void initScroll() {
        rootScrollView.setOverscrollTranslator(new OffsetTranslator());
        // Limits are given in dp and converted to pixels. At density 2.0 this gives 140 px of
        // overscroll and 760 px of bounce.
        rootScrollView.setMaxOverscrollBounds(70 * getResources().getDisplayMetrics().density);
        rootScrollView.setMaxBounceBounds(380 * getResources().getDisplayMetrics().density);

        // Scroll offset in pixels at which the add button starts sticking and the header finishes
        // fading in.
        final float charmStickyPoint = getResources().getDimension(R.dimen.charm_sticky_point);
        // The header starts fully transparent, which matches the alpha updateHeader gives at
        // scrollY 0.
        header.setAlpha(0);

        rootScrollView.setScrollListener(getScrollListener(charmStickyPoint));
        rootScrollView.setOnPullReleaseListener(getOnPullReleaseListener());
        rootScrollView.addOnPullBeginListener(getOnScrollBeginListener());
        rootScrollView.setOnTopPullListener(getTopOverscrollListener());


    }

    private Overscrollable.OnPullReleaseListener getOnPullReleaseListener() {
        return new Overscrollable.OnPullReleaseListener() {
            @Override
            public void onPullRelease(float amount) {
                // Releasing a pull always wiggles the header graphic.
                headerGraphicsView.wiggleThrees();
            }
        };
    }

    private Overscrollable.OnTopPullListener getTopOverscrollListener() {
        return new Overscrollable.OnTopPullListener() {
            @Override
            public void onPull(float amount) {
                // Only while the finger is off the screen: a shrinking amount means the content is
                // springing back, and the first decrease fires one wiggle. For example, amounts 60
                // then 50 fire it; a following 40 is ignored because the flag is set.
                if (rootScrollView.isBeeingDragged() == false) {
                    if (previousOffsetAmount > amount && !isBounceThreesFired) {
                        isBounceThreesFired = true;
                        headerGraphicsView.wiggleThrees();
                    }
                }
                previousOffsetAmount = amount;
                headerGraphicsView.update();
            }
        };
    }

    private OverscrollWebView.OnPullBeginListener getOnScrollBeginListener() {
        return new OverscrollWebView.OnPullBeginListener() {
            @Override
            public void onPullBegin(View view) {

                // A new pull cancels any running bounce animation and re-arms the
                // one-wiggle-per-pull logic.
                headerGraphicsView.cancelBounceThrees();
                previousOffsetAmount = 0;
                isBounceThreesFired = false;
            }
        };
    }

    private ViewTreeObserver.OnScrollChangedListener getScrollListener(final float charmStickyPoint) {
        return new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // While the add button is marked as having transient state, its translation is
                // left alone, so scrolling does not override it.
                if (!charm.hasTransientState())
                    updateCharm(charmStickyPoint);

                updateHeader(charmStickyPoint);

                headerGraphicsView.update();
                // An ordinary scroll clears the bounce tracking, so a later overscroll starts
                // fresh.
                previousOffsetAmount = 0;
                isBounceThreesFired = false;
            }
        };
    }

    private void updateHeader(float charmStickyPoint) {
        // Translating the header by the scroll offset keeps it pinned to the top of the visible
        // area.
        header.setTranslationY(rootScrollView.getScrollY());

        // Fades in over the half header height just below the sticky point. With a sticky point of
        // 300 and a header height of 100: scrollY 250 or less gives alpha 0, 275 gives
        // (275-250)/50 = 0.5, and above 300 gives alpha 1.
        if (rootScrollView.getScrollY() > charmStickyPoint) {
            // Alpha is set only when it differs, which avoids redundant updates on every scroll
            // event.
            if (header.getAlpha() != 1)
                header.setAlpha(1);
        } else if (rootScrollView.getScrollY() > charmStickyPoint - header.getHeight() / 2.0f) {
            float alphaPercentage = (rootScrollView.getScrollY() - (charmStickyPoint - header.getHeight() / 2.0f)) / (header.getHeight() / 2.0f);
            header.setAlpha(alphaPercentage);
        } else {
            if (header.getAlpha() != 0)
                header.setAlpha(0);
        }
    }

    private void updateCharm(float charmStickyPoint) {
        // The button scrolls with the content until the sticky point, then is pushed down by the
        // overshoot so it stays fixed on screen. A sticky point of 300 and scrollY 420 give a
        // translation of 120.
        if (rootScrollView.getScrollY() > charmStickyPoint) {
            charm.setTranslationY(rootScrollView.getScrollY() - charmStickyPoint);
        } else {
            charm.setTranslationY(0);
        }
    }

    /**
     * Given to every card, so any edit reschedules the alarm and refreshes the status text at
     * once.
     */
    private AlarmViewHolder.AlarmDataChangedListener onAlarmDataChanged() {
        return new AlarmViewHolder.AlarmDataChangedListener() {
            @Override
            public void onAlarmDataChanged() {
                MRAlarmManager.SetNextAlarm(MRApp.appContext);
                printInfoAboutCurrentAlarm();
            }
        };
    }

    /**
     * Priority is snooze, then a scheduled alarm, then nothing. A nextAlarmTimeMS of -1 marks that
     * no alarm is scheduled.
     */
    private void printInfoAboutCurrentAlarm() {
        long nextSnoozeAlarmTimeMS = MRAlarmManager.getNextSnoozeAlarmTimeMS(MRApp.appContext);
        long nextAlarmTimeMS = MRAlarmManager.getNextAlarmTimeMS(MRApp.appContext);

        final boolean isSnoozyState = MRAlarmManager.shouldDoSnooze(MRApp.appContext);

        if (isSnoozyState) {
            showSnoozeState(nextSnoozeAlarmTimeMS);
        } else if (nextAlarmTimeMS != -1) {
            showAlarmHasBeenSetState(nextAlarmTimeMS);
        } else {
            showNoAlarmHasBeenSetState();
        }
    }

    private void showSnoozeState(long nextSnoozeAlarmTimeMS) {
        publishTimeToSnooze(nextSnoozeAlarmTimeMS);

        // After the snooze text is shown, the stored snooze alarm id decides whether this is part
        // of a sequence.
        SharedPreferences prefs =
                MRApp.appContext.getSharedPreferences(MRAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE);
        // Returns -1 when no snooze id has been stored.
        long alarmId = prefs.getLong(MRAlarmManager.ALARM_SNOOZE_ID, -1);

        if (alarmId != -1) {
            AlarmData alarmData = new AlarmData(alarmId, MRApp.appContext);
            // For any type other than SNOOZY, the snooze text is replaced by the sequence message,
            // which is clickable.
            if (alarmData.type != AlarmData.AlarmType.SNOOZY) {
                publishTimeToNextSequenceStep(nextSnoozeAlarmTimeMS);
            } else {
                // This runs every second, so a click listener left from an earlier sequence state
                // is cleared explicitly.
                nextAlarmTextView.setOnClickListener(null);
            }
        } else {
            // Also cleared when no snooze id is stored, for the same reason.
            nextAlarmTextView.setOnClickListener(null);
        }
    }

    private void showNoAlarmHasBeenSetState() {
        // Clears any leftover click listener from an earlier sequence state.
        nextAlarmTextView.setText(R.string.no_alarm_set);
        nextAlarmTextView.setOnClickListener(null);
    }

    private void showAlarmHasBeenSetState(long nextAlarmTimeMs) {
        String printableTimeDifference = MRAlarmManager.getPrintableTimeDifference(System.currentTimeMillis(), nextAlarmTimeMs);
        // The resource string is directly followed by the time-difference text, with no separator
        // added here.
        String nextAlarm = getString(R.string.next_alarm_in) + printableTimeDifference;
        nextAlarmTextView.setText(nextAlarm);
        nextAlarmTextView.setOnClickListener(null);
    }

    private void publishTimeToNextSequenceStep(long snoozeTime) {

        String printableTimeDifference = MRAlarmManager.getPrintableTimeDifference(System.currentTimeMillis(), snoozeTime);
        // The time difference is passed as a format argument to the resource string.
        String nextStep = getString(R.string.you_are_in_sequence, printableTimeDifference);
        nextAlarmTextView.setText(nextStep);
        nextAlarmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent turnOffAlarmSequeceIntent = new Intent(getActivity(), TurnOffAlarmSequenceActivityHugeAss.class);
                // NEW_TASK together with CLEAR_TASK starts the sequence screen in a task from
                // which any existing activities are cleared.
                turnOffAlarmSequeceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                turnOffAlarmSequeceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(turnOffAlarmSequeceIntent);
            }
        });
    }

    private void publishTimeToSnooze(final long snoozeTime) {
        // Measured from the current time to the end of the snooze.
        String printableTimeDifference = MRAlarmManager.getPrintableTimeDifference(System.currentTimeMillis(), snoozeTime);

        // show the time left until the snooze ends
        String text = getString(R.string.you_are_in_snooze_in) + printableTimeDifference;
        nextAlarmTextView.setText(text);
    }

    private void showGuideOnFirstStartEver() {
        // A missing FIRST_START counts as true, so the guide is scheduled until the flag is
        // written.
        if (getActivity() != null && getActivity().getSharedPreferences(DIALOG_PREF_FILE, Context.MODE_PRIVATE).getBoolean(FIRST_START, true)) {
            // Fires after 1900 ms. getActivity is checked again inside because the fragment may be
            // detached by then.
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // The flag is committed before the dialog is built, so the guide is not
                        // scheduled again even if the dialog never finishes.
                        getActivity().getSharedPreferences(DIALOG_PREF_FILE, Context.MODE_PRIVATE).edit().putBoolean(FIRST_START, false).commit();
                        // Stored in tutorial, the field backPressed checks first, so back
                        // dismisses this dialog before anything else.
                        tutorial = new TutorialDialog(getActivity(), R.layout.material_tutorial);
                        tutorial.setDismissAction(new CurtainDialog.OnDismissDialog() {
                            @Override
                            public void onDismiss() {
                                // Clearing the field on dismiss lets the next back press reach the
                                // card checks.
                                tutorial.setDismissAction(null);
                                tutorial = null;
                            }
                        });
                    }
                }
            }, 1900);
        }
    }

    private void showNews() {
        // Both flags are read with a default of true, so the news curtain needs FIRST_START to be
        // written false and SHOW_NEWS to still be unset or true.
        if (getActivity() != null && getActivity().getSharedPreferences(DIALOG_PREF_FILE, Context.MODE_PRIVATE).getBoolean(FIRST_START, true) == false &&
                getActivity().getSharedPreferences(DIALOG_PREF_FILE, Context.MODE_PRIVATE).getBoolean(SHOW_NEWS, true)) {
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // The flag is committed before the dialog is built, so the news shows at
                        // most once.
                        getActivity().getSharedPreferences(DIALOG_PREF_FILE, Context.MODE_PRIVATE).edit().putBoolean(SHOW_NEWS, false).commit();
                        tutorial = new InfoCurtainDialog(getActivity(), R.layout.material_news_curtain_dialog);
                        tutorial.setDismissAction(new CurtainDialog.OnDismissDialog() {
                            @Override
                            public void onDismiss() {
                                // After the news dismisses, the curtain menu opens if the fragment
                                // is still attached.
                                MainActivity activity = (MainActivity) getActivity();
                                if (activity != null)
                                    activity.openCurtain();
                                tutorial.setDismissAction(null);
                                tutorial = null;
                            }
                        });
                    }
                }
            }, 1900);
        }
    }

    /**
     * Kept as a single field instance so the same object is added in onStart and removed in
     * onStop.
     */
    private TActivity.BackPressListener backPressListener = new TActivity.BackPressListener() {
        @Override
        public void onBackPressed() {
            backPressed();
        }
    };

    @Override
    protected void backPressed() {
        // Each press closes one layer. isAdditionalDialogOpen and isAlarmOpen close what they find
        // as a side effect, so those branches only log.
        if (tutorial != null) {
            tutorial.dismissDialog();
        } else if (isAdditionalDialogOpen()) {
            Log.d("MR", "Closing dialog");
        } else if (isAlarmOpen()) {
            Log.d("MR", "Closing alarms");
        } else {
            // The activity finishes only when no tutorial, card dialog or open card was found.
            getActivity().finish();
        }
    }

    private void goToMenuState() {
        // Looked up in the activity's layout and null-checked, because either view may be absent.
        MenuAndBackButton menuButton = (MenuAndBackButton) getActivity().findViewById(R.id.menu_btn);
        if (menuButton != null) {
            menuButton.goToMenu();
            menuButton.fadeToGray();
        }

        CurtainMenu curtainMenu = (CurtainMenu) getActivity().findViewById(R.id.curtainMenu);
        if (curtainMenu != null) {
            curtainMenu.setSlidingEnabled(true);
        }
    }

    /**
     * Closes every card dialog that is visible, not just the first, and returns whether any was
     * open. The scan covers all children.
     */
    public boolean isAdditionalDialogOpen() {

        boolean isDialogOpen = false;
        for (int i = 0; i < svcontainer.getChildCount(); i++) {
            View childAt = svcontainer.getChildAt(i);
            // The tag check skips children with no holder, such as the graph or quotes card and a
            // new card whose reveal has not started.
            if (childAt.getTag() != null && childAt.getTag() instanceof AlarmViewHolder) {
                final AlarmViewHolder viewHolder = (AlarmViewHolder) childAt.getTag();
                if (viewHolder.isDialogVisible()) {
                    isDialogOpen = true;
                    viewHolder.closeDialog();
                }
            }
        }
        return isDialogOpen;
    }

    /**
     * Works the same way for expanded cards: it closes each open card it finds and reports whether
     * any was open.
     */
    public boolean isAlarmOpen() {

        boolean isAlarmOpen = false;
        for (int i = 0; i < svcontainer.getChildCount(); i++) {
            View childAt = svcontainer.getChildAt(i);
            if (childAt.getTag() != null && childAt.getTag() instanceof AlarmViewHolder) {
                final AlarmViewHolder viewHolder = (AlarmViewHolder) childAt.getTag();
                if (viewHolder.isOpen()) {
                    isAlarmOpen = true;
                    viewHolder.closeAlarm();
                }
            }
        }
        return isAlarmOpen;
    }

    // Uses a handler to periodically update the clock text and the next alarm info.
    static class WatchFaceTimer extends Handler {

        /**
         * Delay between clock refreshes, in milliseconds.
         */
        private static final int MS_POLL_LOOP = 1000;
        private static final int POLL_FOR_UPDATES = 1;
        /**
         * A weak reference, so pending delayed messages do not keep the fragment alive once it is
         * gone.
         */
        private final WeakReference<AlarmsFragment> weakFragment;

        WatchFaceTimer(AlarmsFragment f) {
            weakFragment = new WeakReference<AlarmsFragment>(f);
        }

        private String getTimeText() {
            Date date = new Date();
            // Formats the current time using the device's 12- or 24-hour setting.
            return DateFormat.getTimeFormat(MRApp.appContext).format(date);
        }

        public static WatchFaceTimer startTracker(AlarmsFragment fragment) {
            WatchFaceTimer tracker = new WatchFaceTimer(fragment);
            tracker.startTracking();
            return tracker;
        }

        @Override
        public void handleMessage(Message msg) {
            AlarmsFragment fragment = weakFragment.get();
            // Returns without re-posting when the fragment is collected, detached or has no clock
            // view, which ends the polling chain.
            if (fragment == null || !fragment.isAdded() || fragment.clockTextView == null) {
                return;
            }
            switch (msg.what) {
                case POLL_FOR_UPDATES: {

                    fragment.clockTextView.setText(MRAlarmManager.getPrintableTimeText(System.currentTimeMillis()));

                    fragment.printInfoAboutCurrentAlarm();

                    // Each handled message posts the next one, keeping a self-sustaining refresh
                    // about once per second.
                    pollForUpdate();
                }
                break;
            }
        }

        public void pollForUpdate() {
            sendMessageDelayed(obtainMessage(POLL_FOR_UPDATES), MS_POLL_LOOP);
        }

        /**
         * Starts tracking the time displayed in TextView.
         */
        public void startTracking() {
            // The first message has no delay, so the first refresh runs on the next looper pass.
            sendEmptyMessage(POLL_FOR_UPDATES);
        }

        /**
         * Stops tracking the time displayed in TextView.
         */
        public void stopTracking() {
            // Removing the pending message breaks the chain; the next onResume starts a new timer.
            removeMessages(POLL_FOR_UPDATES);
        }
    }
}
