/*
 * Builds the global settings screen and keeps every setting in one private SharedPreferences file,
 * with static getters and setters that other code can call with any Context. onCreateView inflates
 * the layout, binds the views, fills the controls from the stored values and only then attaches
 * the listeners, so filling the controls writes nothing back. Each listener writes its change at
 * once with commit(). Some listeners also refresh the alarm notification, reschedule the next
 * alarm or change the analytics opt-out. A scroll listener fades the heading in as the content
 * scrolls toward a sticky point taken from resources.
 */
package net.dalmetia.mr2.material.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.dialogs.YesNoDialogCreater;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;

import no.velmetia.overscroll.OverscrollScrollView;
import no.velmetia.transition.TFragment;

public class MRGlobalSettingsFragment extends TFragment {
    /**
     * Name of the SharedPreferences file that holds all settings read and written here. The two
     * key constants below are package-visible, while the other keys stay private.
     */
    static final String pref = "MR_GLOBAL_SETTINGS";
    static final String fadeMins = "fadeMins";
    static final String snoozeMins = "snoozeMins";
    private static final String ANALYTICS_ON = "ANALYTICS_ON";

    /**
     * Inflated layout root; findViews, updateUIFromStoredSettings and setupUserInteraction all
     * look views up under it, so it must be set first.
     */
    ViewGroup rootView;

    /**
     * Heading whose alpha updateHeader drives from the scroll position.
     */
    View header;

    private static final String ALARM_SOFT_ON = "ALARM_SOFT_ON";
    private static final String SILLY_SCALE_ON = "SILLY_SCALE_ON";

    private static final String NOTIFICATIONS_ON = "NOTIFICATIONS_ON";
    private static final String SYSTEM_NOTIFICATIONS_ON = "SYSTEM_NOTIFICATIONS_ON";
    private static  final String FLIC_BUTTON_ON = "FLIC_BUTTON_ON";

    OverscrollScrollView scrollView;

    Switch mAlarmSoftener;
    Switch mAlarmNotification;
    Switch mGoogleAnalytics;
    Button resetAlarmStats;
    Switch mSystemAlarmNotificationSwitch;
    ImageButton mDecSnoozeMins;
    ImageButton mIncSnoozeMins;
    ImageButton mIncFadeIn;
    ImageButton mDecFadeIn;
    EditText mSnoozeMin;
    EditText mFadeIn;
    Switch mSensibleTemperatureScaleSwitch;
    TextView mSillyTemperatureText;
    Switch flicButtonSwitch;


    /**
     * Binds every view field from rootView; it must run before any method that touches those
     * fields, or they are still null.
     */
    private void findViews() {
        header = rootView.findViewById(R.id.settings_heading);
        scrollView = (OverscrollScrollView) rootView.findViewById(R.id.scrollView1);
        mAlarmSoftener = (Switch) rootView.findViewById(R.id.alarmSoftener);
        mSystemAlarmNotificationSwitch = (Switch) rootView.findViewById(R.id.alarmSystemNotification);
        mAlarmNotification = (Switch) rootView.findViewById(R.id.alarmNotification);
        mGoogleAnalytics = (Switch) rootView.findViewById(R.id.googleAnalytics);
        resetAlarmStats = (Button) rootView.findViewById(R.id.resetAlarmStats);
        mDecFadeIn = (ImageButton) rootView.findViewById(R.id.dec_fade_in);
        mIncFadeIn = (ImageButton) rootView.findViewById(R.id.inc_fade_in);
        mDecSnoozeMins = (ImageButton) rootView.findViewById(R.id.dec_snooze);
        mIncSnoozeMins = (ImageButton) rootView.findViewById(R.id.inc_snooze);
        mSnoozeMin = (EditText) rootView.findViewById(R.id.snooze_time);
        mFadeIn = (EditText) rootView.findViewById(R.id.fade_in);
        mSensibleTemperatureScaleSwitch = (Switch) rootView.findViewById(R.id.sillyScaleSwith);
        mSillyTemperatureText = (TextView) rootView.findViewById(R.id.sillyScaleText);
        flicButtonSwitch = (Switch) rootView.findViewById(R.id.flicButtonSwitch);
    }

    /**
     * Fade-in minutes, 1 when nothing has been stored yet.
     */
    public static int getFadeInMins(Context context) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getInt(fadeMins, 1);
    }

    /**
     * Wraps updateHeader so that each scroll change re-evaluates the heading alpha against the
     * same fixed sticky point.
     */
    private ViewTreeObserver.OnScrollChangedListener getScrollListener(final float charmStickyPoint) {
        return new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateHeader(charmStickyPoint);
            }
        };
    }

    /**
     * Snooze length in minutes, 5 when nothing has been stored yet.
     */
    public static int getSnoozeMins(Context context){
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getInt(snoozeMins, 5);
    }

        public static  boolean isAlarmSoftOn(final Context context) {
            return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(ALARM_SOFT_ON, false);
        }

    /**
     * Defaults to true, so analytics counts as on until the user turns it off.
     */
    public static boolean isAnalyticsTurnedOn(Context context) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(ANALYTICS_ON, true);
    }

    public static boolean isFlicButtonOn(final Context context) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(FLIC_BUTTON_ON, false);
    }

    public static  boolean isNotificationsOn(final Context context) {
            return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(NOTIFICATIONS_ON, true);
        }

    public static boolean isSystemNotificationsOn(final Context context) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(SYSTEM_NOTIFICATIONS_ON, true);
    }

    /**
     * The OK button behaves exactly like back: both end the hosting activity.
     */
    private void makeOkButtonFinishActivity() {
        rootView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                backPressed();
            }
        });
    }

    private void setAlarmNotificationInteraction() {
        mAlarmNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Stores the new state, then asks MRAlarmManager to refresh the alarm notification
                // so the change shows without waiting for the next alarm update.
                setIsNotificationsOn(getActivity().getApplicationContext(),
                        mAlarmNotification.isChecked());
                MRAlarmManager.setNotificationAboutAlarm(getActivity().getApplicationContext());
            }
        });
    }

    /**
     * commit() writes synchronously, so a read right after this call sees the new value; the other
     * setters here behave the same way.
     */
    public static void setAlarmSoftOn(Context context, boolean isOn) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putBoolean(ALARM_SOFT_ON, isOn)
                .commit();
    }

    private void setAlarmSoftenerInteraction() {
        mAlarmSoftener.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setAlarmSoftOn(getActivity().getApplicationContext(), mAlarmSoftener.isChecked());
            }
        });
    }

    public static void setFlicButtonOn(Context context, boolean isOn) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putBoolean(FLIC_BUTTON_ON, isOn)
                .commit();
    }

    private void setFlicButtonSwitchInteraction() {
        flicButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setFlicButtonOn(getActivity().getApplicationContext(), flicButtonSwitch.isChecked());
            }
        });
    }

    private void setGoogleAnalyticInteraction() {
        mGoogleAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setIsAnalyticsOn(getActivity().getApplicationContext(), mGoogleAnalytics.isChecked());
            }
        });
    }

    /**
     * Stores the flag and applies it to the GoogleAnalytics singleton at once.
     */
    private static void setIsAnalyticsOn(Context context, boolean isOn) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putBoolean(ANALYTICS_ON, isOn)
                .commit();
        // Opting out is the inverse of analytics being on
        GoogleAnalytics.getInstance(context).setAppOptOut(!isOn);
    }

    public static void setIsNotificationsOn(Context context, boolean isOn) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit()
                .putBoolean(NOTIFICATIONS_ON, isOn).commit();
    }

    public static void setIsSystemNotificationsOn(Context context, boolean isOn) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit()
                .putBoolean(SYSTEM_NOTIFICATIONS_ON, isOn).commit();
    }

    /**
     * Wires the fade-in minus and plus buttons and the text field to the same stored value.
     */
    private void setOnFadeSettingsInteraction() {
        mDecFadeIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works from the stored value rather than the field text, so unparsed edits in the
                // field don't shift the step. For example, stored 0 becomes -1 here and is clamped
                // back to 0.
                int minutes = getFadeInMins(getActivity().getApplicationContext()) - 1;
                if (minutes <= 0) {
                    minutes = 0;
                }
                setFadeInMins(minutes, getActivity().getApplicationContext());
                // Setting the text also fires the TextWatcher below, which parses the same number
                // and stores it a second time; the result is unchanged.
                mFadeIn.setText(minutes + "");
            }
        });

        // The plus button has no upper bound.
        mIncFadeIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int minutes = getFadeInMins(getActivity().getApplicationContext()) + 1;
                setFadeInMins(minutes, getActivity().getApplicationContext());
                mFadeIn.setText(minutes + "");
            }
        });

        mFadeIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Typed text is stored as soon as it parses to an int, without the clamp the minus
            // button applies. Text that doesn't parse, such as an empty field, is ignored, and the
            // previous stored value stays.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int parseInt = Integer.parseInt(mFadeIn.getText().toString());
                    setFadeInMins(parseInt, getActivity().getApplicationContext());
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Opens a yes/no confirmation before clearing alarm statistics. Only the yes path calls
     * MRAlarmManager.resetAlarmStat and shows a short toast, while no just dismisses the dialog.
     */
    private void setOnResetAlarmStatsButtonClick() {
        resetAlarmStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String title = getString(R.string.alarm_stats_reset_confirmation);

                String yes = getString(R.string.yes);

                String no = getString(R.string.no);

                YesNoDialogCreater.createYesNoDialog(getActivity(), title, yes, no, onYesClick(),
                        onNoClick()).show();
            }

            private DialogInterface.OnClickListener onNoClick() {
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                };
            }

            private DialogInterface.OnClickListener onYesClick() {
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        MRAlarmManager.resetAlarmStat(getActivity());
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.alarm_stats_has_been_reset),
                                Toast.LENGTH_SHORT).show();
                    }
                };
            }
        });
    }

    /**
     * Same pattern as the fade-in controls, but snooze has a floor of 1 minute instead of 0.
     */
    private void setOnSnoozeAmountInteraction() {
        mDecSnoozeMins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, stored 1 becomes 0 here and is clamped to 1, so the minus button
                // can't bring snooze below one minute.
                int minutes = getSnoozeMins(getActivity().getApplicationContext()) - 1;
                if (minutes <= 0) {
                    minutes = 1;
                }
                setSnoozeMins(minutes, getActivity().getApplicationContext());
                mSnoozeMin.setText(minutes + "");
            }
        });

        mIncSnoozeMins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int minutes = getSnoozeMins(getActivity().getApplicationContext()) + 1;
                setSnoozeMins(minutes, getActivity().getApplicationContext());
                mSnoozeMin.setText(minutes + "");
            }
        });

        mSnoozeMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // As with fade-in, a typed value is stored without the button's floor of 1, and text
            // that doesn't parse leaves the stored value unchanged.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int parseInt = Integer.parseInt(mSnoozeMin.getText().toString());
                    setSnoozeMins(parseInt, getActivity().getApplicationContext());
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Instance method, unlike the other setters, though it uses only the given context.
     */
    public void setFadeInMins(int mins, Context context) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit()
                .putInt(fadeMins, mins).commit();
    }

    public void setSnoozeMins(int mins, Context context) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit()
                .putInt(snoozeMins, mins).commit();
    }

    public static void setShouldUseSillyTemperatureScale(final Context context, final boolean isOn) {
        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putBoolean(SILLY_SCALE_ON, isOn)
                .commit();
    }

    /**
     * Below Lollipop the whole system-notification row is hidden. The listener is still attached,
     * but the user can't reach it there.
     */
    private void setSystemAlarmNotificationInteraction() {
        rootView.findViewById(R.id.system_notification_container).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
        mSystemAlarmNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setIsSystemNotificationsOn(getActivity().getApplicationContext(),
                        mSystemAlarmNotificationSwitch.isChecked());
                // Reschedules the next alarm so the new system-notification choice applies to it.
                MRAlarmManager.SetNextAlarm(getActivity());
            }
        });
    }

    /**
     * The switch reads as the sensible scale, so the stored silly-scale flag is its inverse. After
     * saving, the label and icon are redrawn to match.
     */
    private void setTemperatureScaleSwitchInteraction() {
        mSensibleTemperatureScaleSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        setShouldUseSillyTemperatureScale(getActivity().getApplicationContext(),
                                !mSensibleTemperatureScaleSwitch
                                        .isChecked());
                        updateTemperatureText();
                    }
                });
    }

    /**
     * Attaches every listener and adds ripple backgrounds. It is called after
     * updateUIFromStoredSettings so that the initial setChecked and setText calls don't trigger
     * writes, alarm rescheduling or analytics changes.
     */
    private void setupUserInteraction() {
        setAlarmSoftenerInteraction();
        setAlarmNotificationInteraction();
        setSystemAlarmNotificationInteraction();
        setGoogleAnalyticInteraction();
        setOnResetAlarmStatsButtonClick();
        setOnSnoozeAmountInteraction();
        setOnFadeSettingsInteraction();
        setFlicButtonSwitchInteraction();
        makeOkButtonFinishActivity();
        setTemperatureScaleSwitchInteraction();

        RippleDrawableCompBat.createRipple(resetAlarmStats, getResources().getColor(R.color.white));
        RippleDrawableCompBat.createRipple(rootView.findViewById(R.id.ok), getResources().getColor(R.color.white));

        RippleDrawableCompBat.createCenterRipple(mDecFadeIn, getResources().getColor(R.color.white));
        RippleDrawableCompBat.createCenterRipple(mIncFadeIn, getResources().getColor(R.color.white));
        RippleDrawableCompBat.createCenterRipple(mDecSnoozeMins, getResources().getColor(R.color.white));
        RippleDrawableCompBat.createCenterRipple(mIncSnoozeMins, getResources().getColor(R.color.white));

    }

    /**
     * When nothing is stored, the default comes from the useSillyTemperatureScale boolean
     * resource, so the initial scale can differ by resource configuration.
     */
    public static boolean shouldUseSillyTemperatureScale(final Context context) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(SILLY_SCALE_ON,
                context.getResources().getBoolean(R.bool.useSillyTemperatureScale));
    }

    /**
     * Heading alpha follows the scroll offset. It is 0 up to half a header height before the
     * sticky point, then rises linearly to 1 at the sticky point, and stays at 1 beyond it. For
     * example, with a sticky point of 200 and a header height of 100, scrollY 150 or less gives 0,
     * 175 gives (175 - 150) / 50 = 0.5, and 201 gives 1.
     */
    private void updateHeader(final float charmStickyPoint) {
        if (scrollView.getScrollY() > charmStickyPoint) {
            // The alpha-equality checks skip redundant setAlpha calls on the many scroll events
            // that don't change the result.
            if ( header.getAlpha() != 1f) {
                header.setAlpha(1.0f);
            }
        } else
        if ( scrollView.getScrollY() > charmStickyPoint - header.getHeight()/2f) {
            float scrollY = (float) scrollView.getScrollY() - (charmStickyPoint -  ((float)header.getHeight()/2f));
            float percentage = scrollY / (header.getHeight()/2f);
            header.setAlpha(percentage);

        }
        else if (header.getAlpha() != 0.0f) {
            header.setAlpha(0.0f);
        }
    }

    /**
     * Label and trailing icon show Fahrenheit when the silly scale is stored as on, otherwise
     * Celsius. The flag is read through MRApp.appContext rather than the fragment's activity.
     */
    private void updateTemperatureText() {
        if (shouldUseSillyTemperatureScale(MRApp.appContext)) {
            mSillyTemperatureText.setText(MRApp.appContext.getString(R.string.displaying_temperature_in_fahrenheit));
            mSillyTemperatureText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_farenheit, 0);
        } else {
            mSillyTemperatureText.setText(MRApp.appContext.getString(R.string.displaying_temperature_in_celsius));
            mSillyTemperatureText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_celsius, 0);
        }
    }

    /**
     * Copies every stored value into its control. It runs before any listener is attached, so
     * nothing here writes back to preferences.
     */
    private void updateUIFromStoredSettings() {
        boolean systemNotificationsOn = isSystemNotificationsOn(getActivity().getApplicationContext());
        mSystemAlarmNotificationSwitch.setChecked(systemNotificationsOn);

        boolean notificationsOn = isNotificationsOn(getActivity().getApplicationContext());
        mAlarmNotification.setChecked(notificationsOn);

        boolean analyticsTurnedOn = isAnalyticsTurnedOn(getActivity().getApplicationContext());
        mGoogleAnalytics.setChecked(analyticsTurnedOn);

        boolean alarmSoftOn = isAlarmSoftOn(getActivity().getApplicationContext());
        mAlarmSoftener.setChecked(alarmSoftOn);

        boolean isFlicButtonOn = isFlicButtonOn(getActivity().getApplicationContext());
        flicButtonSwitch.setChecked(isFlicButtonOn);

        int snoozeMins = getSnoozeMins(getActivity().getApplicationContext());
        mSnoozeMin.setText(snoozeMins + "");

        int fadeInMins = getFadeInMins(getActivity().getApplicationContext());
        mFadeIn.setText(fadeInMins + "");

        // The switch is inverted relative to the stored flag, matching the inversion in
        // setTemperatureScaleSwitchInteraction.
        mSensibleTemperatureScaleSwitch.setChecked(!shouldUseSillyTemperatureScale(MRApp.appContext));
        updateTemperatureText();

        TextView v = (TextView) rootView.findViewById(R.id.flicDescription);
        // Lets links inside the Flic description text respond to taps.
        v.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Back ends the whole hosting activity rather than popping this fragment.
     */
    @Override
    protected void backPressed() {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML are not resolved
        // against a container here.
        rootView = (ViewGroup) inflater.inflate(R.layout.material_mr2_global_settings, null, false);
        findViews();
        updateUIFromStoredSettings();
        setupUserInteraction();
        // The sticky point comes from a dimension resource, already converted to pixels, so it can
        // be compared directly with getScrollY.
        scrollView.setScrollListener(getScrollListener(getResources().getDimension(R.dimen.charm_sticky_point)));
        return rootView;
    }

    @Override
    public void onResume() {
        // Records this fragment's tag in the host. The cast means this fragment must be hosted by
        // MainActivity.
        super.onResume();
        ((MainActivity) getActivity()).setCurrentFragmentTag(getTag());
    }

}
