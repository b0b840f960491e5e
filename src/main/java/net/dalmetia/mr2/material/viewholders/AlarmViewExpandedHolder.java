/*
 * Binds one alarm's expanded editor widgets to an AlarmData object and writes each edit back to
 * it. publishExpandedView is the entry point: it wires the time picker, fills the widgets from the
 * data while their change listeners are detached, then attaches the listeners and the save and
 * delete actions. Every listener funnels into storeUIDataToAlarmData, which copies the whole
 * editor state into the data and hands it to the OnUINeedsToStoreListener. The three alarm type
 * buttons act as one exclusive group; scanning and regular open an additional settings dialog
 * after a short scroll, and sequence opens the step list fragment. currentDialog is the shared
 * state that records whether that dialog is open.
 */
package net.dalmetia.mr2.material.viewholders;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.datastore.MRAlarmManager;
import net.dalmetia.mr2.datastore.NextAlarmCalculator;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.animation.ExpandAnimHelper;
import net.dalmetia.mr2.material.animation.RippleDrawableCompBat;
import net.dalmetia.mr2.material.dialogs.AdditionalSettingsDialog;
import net.dalmetia.mr2.material.disablealarm.circular.LineBurstView;
import net.dalmetia.mr2.material.fragments.AlarmSequenceListFragment;
import net.dalmetia.mr2.material.view.VerticalCheckView;

import no.velmetia.curtainmenu.CurtainMenu;
import no.velmetia.transition.TActivity;
import no.velmetia.transition.TFragment;
import no.velmetia.transition.TTransitionBase;
import no.velmetia.transition.TransitionPair;
import no.velmetia.transition.transitionmanagers.BaseTransitionManager;
import no.velmetia.transition.transitionmanagers.FragmentTransitionManager;

public class AlarmViewExpandedHolder {

    /**
     * The three alarm type buttons; the click listener and publishExpandedAlarmData each leave
     * just one of them checked.
     */
    private CompoundButton sequenceAlarm;
    private CompoundButton scanningAlarm;
    private CompoundButton regularAlarm;

    /**
     * Kept in the order regular, scanning, sequence; the click listener walks it to uncheck every
     * button except the clicked one.
     */
    private List<CompoundButton> alarmTypeButtons = new ArrayList<>();
    String fragmentTag;
    private View root;
    public TextView alarmTime;
    public EditText alarmName;
    public Switch vibrateOnOff;
    public ImageView vibrateOnOffGfx;
    public SeekBar volumeBar;
    /**
     * Index 0 is Monday through index 6 Sunday; the weekday number stored in AlarmData is index
     * plus one, so Friday at index 4 is stored as 5.
     */
    public VerticalCheckView[] repeats = new VerticalCheckView[7];
    /**
     * Non-null only while an additional settings dialog is shown; its dismiss listener sets it
     * back to null.
     */
    private AdditionalSettingsDialog currentDialog;
    private AlarmViewHolder.OnUINeedsToStoreListener uiNeedsToStoreListener;
    private View saveButton;
    private View deleteButton;
    /**
     * Read only by getAlarmData; the listeners capture the AlarmData passed to
     * publishExpandedView, so this field holds whatever setAlarmData last received.
     */
    private AlarmData alarmData;

    public void setAlarmData(AlarmData alarmData) {
        this.alarmData = alarmData;
    }

    /**
     * Looks up every widget once, so the layout must contain all the referenced ids; no change
     * listeners are attached until publishExpandedView runs.
     */
    public AlarmViewExpandedHolder(View folder, String fragmentTag, AlarmViewHolder.OnUINeedsToStoreListener uiNeedsToStoreListener) {
        this.root = folder;
        this.fragmentTag = fragmentTag;
        this.uiNeedsToStoreListener = uiNeedsToStoreListener;
        alarmName = (EditText) folder.findViewById(R.id.alarm_name_edittext);
        alarmTime = (TextView) folder.findViewById(R.id.alarm_time);
        vibrateOnOff = (Switch) folder.findViewById(R.id.vibrate_check);
        vibrateOnOffGfx = (ImageView) folder.findViewById(R.id.ic_vibrate);
        volumeBar = (SeekBar) folder.findViewById(R.id.seekBar);
        initRadioButtons();
        repeats[0] = (VerticalCheckView) folder.findViewById(R.id.monday);
        repeats[1] = (VerticalCheckView) folder.findViewById(R.id.tuesday);
        repeats[2] = (VerticalCheckView) folder.findViewById(R.id.wednesday);
        repeats[3] = (VerticalCheckView) folder.findViewById(R.id.thursday);
        repeats[4] = (VerticalCheckView) folder.findViewById(R.id.friday);
        repeats[5] = (VerticalCheckView) folder.findViewById(R.id.saturday);
        repeats[6] = (VerticalCheckView) folder.findViewById(R.id.sunday);
        deleteButton = folder.findViewById(R.id.delete);
        saveButton = folder.findViewById(R.id.save);

        // Tints the volume bar's progress and thumb white from the start.
        setProgressBarColor(volumeBar, Color.WHITE);
    }

    /**
     * The listener stays registered while the sequence is edited, so every step saved is stored,
     * not only the first; the next alarm opened in the sequence editor replaces it. A null result
     * leaves the barcode JSON and stored data untouched. If the context is not a MainActivity, the
     * cast throws and no listener is registered.
     */
    private void getAlarmStepFromStepFragment(View checkBox, final AlarmData alarmData, final long alarmId) {
        try {
            final MainActivity mainActivity = (MainActivity) checkBox.getContext();
            mainActivity.addSequenceDataChangedListener(new MainActivity.SequenceDataChangedListener() {
                @Override
                public void onSequenceDataChangedListener(String jsonResult) {
                    if (jsonResult != null) {
                        alarmData.setBarcodeJSON(jsonResult);
                        storeUIDataToAlarmData(alarmData, alarmId);
                    }
                }
            });
        } catch (Exception e) {
            //do nothing for now..
        }

    }

    private void initRadioButtons() {
        regularAlarm = (CompoundButton) root.findViewById(R.id.regular_radiobutton);
        scanningAlarm = (CompoundButton) root.findViewById(R.id.scanning_radiobutton);
        sequenceAlarm = (CompoundButton) root.findViewById(R.id.sequence_radiobutton);

        // Casts the buttons' context to Activity, so the views must be inflated with an Activity
        // context; each type button gets a burst effect in the same colour.
        LineBurstView.createBurst((Activity) sequenceAlarm.getContext(), regularAlarm, regularAlarm.getResources().getColor(R.color.magneta_light));
        LineBurstView.createBurst((Activity) sequenceAlarm.getContext(), scanningAlarm, regularAlarm.getResources().getColor(R.color.magneta_light));
        LineBurstView.createBurst((Activity) sequenceAlarm.getContext(), sequenceAlarm, regularAlarm.getResources().getColor(R.color.magneta_light));

        alarmTypeButtons.add(regularAlarm);
        alarmTypeButtons.add(scanningAlarm);
        alarmTypeButtons.add(sequenceAlarm);

        // Regular is the default until publishExpandedAlarmData checks the stored type.
        regularAlarm.setChecked(true);
    }

    /**
     * Each button gets its own listener instance, all bound to the same alarm data and id.
     */
    private void setAlarmTypeClickListeners(final AlarmData alarmData, final long alarmId) {
        for (final CompoundButton button : alarmTypeButtons) {
            button.setOnClickListener(getAlarmTypeClickListener(alarmData, alarmId));
        }
    }

    private void setupDeleteAlarmAction(final View.OnClickListener onDeleteClick, final long alarmId) {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's callback runs first, then the alarm is deleted from the store, and
                // only after that is the next alarm set, so the deleted alarm is no longer among
                // the alarms it reads.
                onDeleteClick.onClick(view);
                MRAlarmManager.DeleteAlarm(MRApp.appContext, alarmId);
                MRAlarmManager.SetNextAlarm(MRApp.appContext);
            }
        });

        RippleDrawableCompBat.createRipple(deleteButton, Color.WHITE);
    }

    private void setupSaveAlarmButtonAction(final View.OnClickListener onSaveClick, final AlarmData alarmData, final long alarmId) {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UI is stored before republishing and before the caller's callback, so both
                // see the latest values.
                storeUIDataToAlarmData(alarmData, alarmId);
                uiNeedsToStoreListener.needsToRepublishUI(alarmData, alarmId);
                onSaveClick.onClick(view);
            }
        });
    }


    /**
     * Marks the activity as animating, scrolls the parent so the checkbox moves toward the space
     * below the dialog and app bar, then after 200 ms opens the dialog at the checkbox's new
     * position and clears the animating flag.
     */
    private void showBlurDialog(final View view, final CompoundButton checkBox, final boolean newActivity, final AlarmData alarmData, final long alarmId) {
        ((TActivity) root.getContext()).setAnimating(true);
        int[] checkBoxLocation = new int[2];
        checkBox.getLocationInWindow(checkBoxLocation);

        float dialogHeight = root.getResources().getDimension(R.dimen.additional_dialog_height);
        final float appBar = dialogHeight + root.getResources().getDimension(R.dimen.appbar_height);
        // Dimensions come in pixels; with the checkbox at y 900, a dialog height of 300 and an app
        // bar of 56, appBar is 356 and the scroll is 544.
        final int originalDistanceToToolbar = (int) (checkBoxLocation[1] - appBar);
        new ExpandAnimHelper(null, null, (RelativeLayout) root.getParent())
                .animateScrollBy(originalDistanceToToolbar);

        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The location is read again because the scroll started above has moved the
                // checkbox.
                int[] checkBoxLocation = new int[2];
                checkBox.getLocationInWindow(checkBoxLocation);

                if (checkBox != sequenceAlarm) { // the sequence alarm has no additional dialog
                    // newActivity is true when the scanning button is the one checked and false
                    // for regular.
                    currentDialog = AdditionalSettingsDialog.showAdditionalSettingsDialog((Activity) checkBox.getContext(), checkBoxLocation[1], newActivity, alarmData);
                    currentDialog.setDataEditedListener(new AdditionalSettingsDialog.DataEditedListener() {
                        @Override
                        public void onDataEdited(AlarmData alarmData) {
                            // An edit made in the dialog is stored together with the current
                            // editor state.
                            storeUIDataToAlarmData(alarmData, alarmId);
                        }
                    });
                    currentDialog.setDismissedListener(new AdditionalSettingsDialog.DismissedListener() {
                        @Override
                        public void onDismiss() {
                            // Clearing the field makes isAdditionSettingDialogVisible return false
                            // again.
                            currentDialog = null;
                        }
                    });
                }
                ((TActivity) root.getContext()).setAnimating(false);
            }
        }, 200);
    }

    /**
     * Passes the alarm's current barcode JSON so the list fragment starts from the existing steps,
     * and registers the result listener before the fragment replacement starts.
     */
    private void startAddStepsFragment(View checkBox, final AlarmData alarmData, final long alarmId) {
        FragmentTransitionManager fm = new FragmentTransitionManager(((Activity) checkBox.getContext()).getFragmentManager());
        // Views other than the two given roots fade during the transition, and expanded_emptyview
        // is the shared view on both sides.
        fm.setAnimateOtherViewsMode(BaseTransitionManager.AnimateOtherViewsMode.ALPHA, R.id.root, R.id.expandedViewRoot);
        fm.setScaleMode(TTransitionBase.ScaleMode.FIT_XY);

        AlarmSequenceListFragment fragment = new AlarmSequenceListFragment();
        fragment.setAlarmData(alarmData);
        Bundle args = new Bundle();
        args.putString(AlarmSequenceListFragment.EDIT_ALARM_JSON_EXTRA, alarmData.getBarcodeJSON());
        fragment.setArguments(args);
        getAlarmStepFromStepFragment(checkBox, alarmData, alarmId); // listens for the edited sequence
        fm.replaceFragment(
                (ViewGroup) ((Activity) checkBox.getContext()).findViewById(CurtainMenu.ABOVE_VIEW_ID),
                fragment,
                (TFragment) ((Activity) checkBox.getContext()).getFragmentManager().findFragmentByTag(fragmentTag),
                new TransitionPair(R.id.expanded_emptyview, R.id.expanded_emptyview)
        );
    }

    /**
     * Overwrites every editor-held field, not just the one that changed, then hands the data to
     * the listener; the time is not read here because the time picker sets it directly on the
     * data.
     */
    private void storeUIDataToAlarmData(AlarmData alarmData, long alarmId) {
        storeAlarmRepeats(alarmData);
        storeAlarmType(alarmData);
        alarmData.name = alarmName.getText().toString();
        alarmData.alarmVolume = volumeBar.getProgress();
        alarmData.hasVibration = vibrateOnOff.isChecked();
        uiNeedsToStoreListener.needsToStore(alarmData, alarmId);
    }

    /**
     * Dereferences currentDialog, so call it only while isAdditionSettingDialogVisible returns
     * true.
     */
    public void closeDialog() {
        currentDialog.removeContainer();
    }

    public AlarmData getAlarmData() {
        return alarmData;
    }

    public List<CompoundButton> getAlarmTypeButtons() {
        return alarmTypeButtons;
    }

    /**
     * Clicking scanning unchecks regular, checks scanning and opens the dialog with newActivity
     * true, then unchecks sequence; clicking sequence opens no dialog because its checked-change
     * listener starts the step fragment instead.
     */
    public View.OnClickListener getAlarmTypeClickListener(final AlarmData alarmData, final long alarmId) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View checkBox) {
                for (CompoundButton button : alarmTypeButtons) {
                    if (button != checkBox) {
                        button.setChecked(false);
                        // Skips the dialog branch for every button that was not clicked.
                        continue;
                    } else {
                        button.setChecked(true);
                    }

                    if (button == scanningAlarm) {
                        showBlurDialog(checkBox, button, true, alarmData, alarmId);
                    } else if (button == regularAlarm) {
                        showBlurDialog(checkBox, button, false, alarmData, alarmId);
                    }
                }
            }
        };
    }

    /**
     * Collects VerticalCheckView children in layout order and skips other children; the list is
     * empty if the container holds none.
     */
    public List<VerticalCheckView> getWeekDaysCheckViews() {
        ViewGroup container = (ViewGroup) root.findViewById(R.id.enabled_days_container_expanded);
        List<VerticalCheckView> weeks = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof VerticalCheckView) {
                VerticalCheckView veriCheck = (VerticalCheckView) container.getChildAt(i);
                weeks.add(veriCheck);
            }
        }

        return weeks;
    }

    public boolean isAdditionSettingDialogVisible() {
        return currentDialog != null;
    }

    /**
     * Every listener ends in a full store; the setOn listeners replace earlier ones, but
     * addTextChangedListener adds a watcher on each call.
     */
    public void monitorAlarmChanges(final AlarmData alarmData, final long alarmId) {
        setAlarmTypeClickListeners(alarmData, alarmId);
        alarmName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores only when the text differs from the name already in the data.
                if (!alarmData.name.equals(s.toString())) {
                    storeUIDataToAlarmData(alarmData, alarmId);
                }
            }
        });

        // The icon is swapped before the store so it matches the switch.
        vibrateOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    vibrateOnOffGfx.setImageResource(R.drawable.ic_vibrate);
                } else {

                    vibrateOnOffGfx.setImageResource(R.drawable.ic_vibrate_off);
                }

                storeUIDataToAlarmData(alarmData, alarmId);
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                storeUIDataToAlarmData(alarmData, alarmId);
            }
        });


        sequenceAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The current state is stored before the step fragment opens, so the fragment
                // works on up-to-date data.
                if (checked) { // on check
                    storeUIDataToAlarmData(alarmData, alarmId);
                    startAddStepsFragment(compoundButton, alarmData, alarmId);

                }
            }
        });

        scanningAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) { // on check
                    storeUIDataToAlarmData(alarmData, alarmId);
                }
            }
        });

        regularAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) { // on check
                    storeUIDataToAlarmData(alarmData, alarmId);
                }
            }
        });

        // Each weekday toggle stores the full editor state, including the rebuilt repeat list.
        for (VerticalCheckView repeat : repeats) {
            repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    storeUIDataToAlarmData(alarmData, alarmId);
                }
            });
        }
    }

    /**
     * Fills every widget from the data; publishExpandedView calls it while change listeners are
     * detached.
     */
    public void publishExpandedAlarmData(AlarmData alarmData) {
        alarmName.setText(alarmData.name);
        alarmTime.setText(alarmData.getTimeString());

        vibrateOnOff.setChecked(alarmData.hasVibration);
        if (alarmData.hasVibration) {
            vibrateOnOffGfx.setImageResource(R.drawable.ic_vibrate);
        } else {
            vibrateOnOffGfx.setImageResource(R.drawable.ic_vibrate_off);
        }

        // The maximum is set before the progress, since a progress above the current maximum would
        // be clamped.
        volumeBar.setMax(100);
        volumeBar.setProgress(alarmData.alarmVolume);

        // A type other than these three leaves the buttons as they were.
        switch (alarmData.type) {
            case SNOOZY:
                regularAlarm.setChecked(true);
                scanningAlarm.setChecked(false);
                sequenceAlarm.setChecked(false);
                break;

            case SCANNER:
                scanningAlarm.setChecked(true);
                sequenceAlarm.setChecked(false);
                regularAlarm.setChecked(false);
                break;

            case SCANNER_SEQUENCE:
                sequenceAlarm.setChecked(true);
                scanningAlarm.setChecked(false);
                regularAlarm.setChecked(false);
                break;
        }

        // All days are cleared first so days from a previously shown alarm do not stay checked.
        for (int i = 0; i < repeats.length; i++) {
            repeats[i].setChecked(false);
        }
        // A repeat-once alarm leaves every day unchecked; otherwise each stored weekday from 1 to
        // 7 maps to index minus one, so 7 checks Sunday at index 6.
        if (!alarmData.isAlarmRepeatOnce()) {
            for (Integer repeat : alarmData.getRepeats()) {
                repeats[repeat - 1].setChecked(true); // week days are 1 indexed. Array starts on 0
            }
        }
    }

    /**
     * Widgets are filled before monitorAlarmChanges attaches its listeners, and the listeners of an
     * earlier bind are cleared first. This keeps the setChecked, setText and setProgress calls from
     * triggering stores, also when the view is republished.
     */
    public void publishExpandedView(final AlarmData alarmData, final long alarmId, final View.OnClickListener onSaveClick, View.OnClickListener onDeleteClick) {
        // The time picker is wired first; the other listeners are cleared next so filling the
        // widgets stores nothing.
        setupAlarmTimepicker(alarmData, alarmId);
        vibrateOnOff.setOnCheckedChangeListener(null);
        for (CompoundButton button : alarmTypeButtons) button.setOnCheckedChangeListener(null);
        for (VerticalCheckView repeat : repeats) repeat.setOnCheckedChangeListener(null);
        publishExpandedAlarmData(alarmData);
        monitorAlarmChanges(alarmData, alarmId);
        setupDeleteAlarmAction(onDeleteClick, alarmId);
        setupSaveAlarmButtonAction(onSaveClick, alarmData, alarmId);
    }

    /**
     * Only StateListDrawable and LayerDrawable progress drawables are tinted; SRC_IN recolours
     * while keeping each pixel's alpha, and any other drawable type leaves both the bar and the
     * thumb untinted.
     */
    public void setProgressBarColor(SeekBar volumeBar, int color) {
        if (volumeBar.getProgressDrawable() instanceof StateListDrawable) {
            StateListDrawable sl = (StateListDrawable) volumeBar.getProgressDrawable();
            sl.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            volumeBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (volumeBar.getProgressDrawable() instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) volumeBar.getProgressDrawable();
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                ld.getDrawable(i).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            volumeBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setupAlarmTimepicker(final AlarmData alarmData, final long alarmId) {
        alarmTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 24-hour setting is read at click time from the application context.
                boolean is24HourFormat = DateFormat.is24HourFormat(MRApp.appContext);
                TimePickerDialog mTimePicker = new TimePickerDialog(alarmTime.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker time, int hourOfDay, int minute) {

                        // The Calendar from NextAlarmCalculator.getFutureAlarm for the picked hour
                        // and minute becomes the alarm time; the UI is republished before the rest
                        // of the editor state is stored.
                        Calendar futureAlarmCalendar = NextAlarmCalculator.getFutureAlarm(hourOfDay, minute);
                        alarmData.setTime(futureAlarmCalendar.getTime());
                        uiNeedsToStoreListener.needsToRepublishUI(alarmData, alarmId);
                        storeUIDataToAlarmData(alarmData, alarmId);

                    }
                }, alarmData.getTime().getHours(), alarmData.getTime().getMinutes(), is24HourFormat);
                mTimePicker.show();
            }
        });
    }

    /**
     * Rebuilds the repeat list in place from the day checkboxes, so Monday and Friday give [1, 5],
     * and no checked day gives the single value 0.
     */
    public void storeAlarmRepeats(AlarmData alarmData) {// store it
        alarmData.getRepeats().clear();
        for (int i = 0; i < repeats.length; i++) {
            if (repeats[i].isChecked()) {
                alarmData.getRepeats().add(i + 1);
            }
        }
        if (alarmData.getRepeats().size() == 0) {
            alarmData.getRepeats().add(0);
        }
    }

    /**
     * Checks sequence, then scanning, then regular, and the first checked one wins; if none is
     * checked the stored type is left unchanged.
     */
    public void storeAlarmType(AlarmData alarmData) {
        if (sequenceAlarm.isChecked()) {
            alarmData.type = AlarmData.AlarmType.SCANNER_SEQUENCE;
        } else if (scanningAlarm.isChecked()) {
            alarmData.type = AlarmData.AlarmType.SCANNER;
        } else if (regularAlarm.isChecked()) {
            alarmData.type = AlarmData.AlarmType.SNOOZY;
        }
    }

}
