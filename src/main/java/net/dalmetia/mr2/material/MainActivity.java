/*
 * Hosts the app's top-level screens above a CurtainMenu and the menu fragment behind it, and swaps
 * the screen shown above when the user picks a menu entry. The activity also relays results it
 * receives to other code: the sequence JSON goes through notifySequenceDataChanged, and the
 * ringtone picker's choice arrives in onActivityResult. Each relay keeps a single listener, and
 * setting a new one replaces the old. currentFragmentTag is the shared state that lets
 * onFragmentInteraction tell a new choice from the screen already shown, so it stays right only as
 * long as setCurrentFragmentTag is called whenever the screen above changes.
 */
package net.dalmetia.mr2.material;

import android.app.Fragment;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;
import net.dalmetia.mr2.material.fragments.AlarmsFragment;
import net.dalmetia.mr2.material.fragments.BehindCurtainMenuFragment;
import net.dalmetia.mr2.material.fragments.Instructionsfragment;
import net.dalmetia.mr2.material.fragments.MRGlobalSettingsFragment;
import net.dalmetia.mr2.material.fragments.ShoppingFragment;
import net.dalmetia.mr2.widget.MorningRoutineWidget;

import no.velmetia.curtainmenu.CurtainMenu;
import no.velmetia.transition.TActivity;

/**
 * The launcher screen. The top-level fragments sit above the curtain and the menu behind it; the
 * menu button and a pull of the curtain open the menu.
 */
public class MainActivity extends TActivity implements BehindCurtainMenuFragment.OnMenuInteractionListener {

    /**
     * Fragment tags for the top-level screens; onFragmentInteraction compares the chosen one with
     * currentFragmentTag.
     */
    public static final String ALARMS_TAG = "alarms";
    public static final String SETTINGS_TAG = "settings";
    public static final String INSTRUCTIONS_TAG = "instructions";
    public static final String SHOP_TAG = "shop";
    /**
     * Request code that ties onActivityResult back to the launches from both picker starters, so
     * both of their results reach the same listener.
     */
    private static final int RINGTONE_REQUEST_CODE = 4711;

    /**
     * Called with the whole sequence JSON when the sequence editor is left.
     */
    public interface SequenceDataChangedListener {
        void onSequenceDataChangedListener(String jsonResult);
    }

    private CurtainMenu curtainMenu;
    private BehindCurtainMenuFragment menuFragment;
    /**
     * Starts out null, so the first menu choice always swaps the fragment, even when it is the
     * alarms screen already on show.
     */
    private String currentFragmentTag;
    /**
     * One listener only; addSequenceDataChangedListener overwrites it rather than adding a second.
     */
    private SequenceDataChangedListener sequenceDataChangedListener;
    private RingtonePicker.RingtonePickedListener ringtonePickedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.material_activity_main);

        curtainMenu = (CurtainMenu) findViewById(R.id.curtainMenu);
        // Pulling the curtain slides the menu in; menuFragment is set further down in onCreate,
        // before any pull can happen.
        curtainMenu.setOnCurtainPullStartListener(new CurtainMenu.OnCurtainPullStartListener() {
            @Override
            public void onPullStart() {
                menuFragment.slideIn();
            }
        });

        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sliding is off on the screens below the top level, where the button is a back arrow.
                if (curtainMenu.isSlidingEnabled()) {
                    curtainMenu.toggelMenu();
                } else {
                    onBackPressed();
                }
            }
        });

        // On a fresh start the menu and the alarms screen are created; after recreation the
        // fragment manager restores the fragments itself, so only the menu reference is looked up
        // again.
        if (savedInstanceState == null) {
            menuFragment = new BehindCurtainMenuFragment();
            curtainMenu.setFragmentBehind(menuFragment);
            // Added on the back stack, so that the transitions that remove it (the sequence
            // editor) can find it again by its tag when going back.
            getFragmentManager().beginTransaction()
                    .replace(CurtainMenu.ABOVE_VIEW_ID, new AlarmsFragment(), ALARMS_TAG)
                    .addToBackStack(null)
                    .commit();
            // A widget launch with this extra opens the shop above the alarms screen that was just
            // added.
            if (getIntent().getBooleanExtra(MorningRoutineWidget.GOSHOP, false)) {
                curtainMenu.setFragmentAbove(new ShoppingFragment(), SHOP_TAG);
            }
        } else {
            menuFragment = (BehindCurtainMenuFragment) getFragmentManager().findFragmentById(222333111);
        }
    }

    /**
     * Maps a menu action to a tag and a new fragment; any action that is not settings,
     * instructions or shop falls back to the alarms screen.
     */
    @Override
    public void onFragmentInteraction(int action) {
        String tag;
        Fragment fragment;
        switch (action) {
            case BehindCurtainMenuFragment.ACTION_SETTINGS:
                tag = SETTINGS_TAG;
                fragment = new MRGlobalSettingsFragment();
                break;
            case BehindCurtainMenuFragment.ACTION_INSTRUCTIONS:
                tag = INSTRUCTIONS_TAG;
                fragment = new Instructionsfragment();
                break;
            case BehindCurtainMenuFragment.ACTION_SHOP:
                tag = SHOP_TAG;
                fragment = new ShoppingFragment();
                break;
            default:
                tag = ALARMS_TAG;
                fragment = new AlarmsFragment();
                break;
        }
        // Choosing the screen already shown only closes the menu; for example, with
        // currentFragmentTag "settings", ACTION_SETTINGS builds no new fragment.
        if (tag.equals(currentFragmentTag)) {
            curtainMenu.closeMenu();
        } else {
            curtainMenu.setFragmentFaded(fragment, tag);
        }
    }

    public void setCurrentFragmentTag(String tag) {
        currentFragmentTag = tag;
    }

    public void openCurtain() {
        curtainMenu.openMenu();
    }

    public void addSequenceDataChangedListener(SequenceDataChangedListener listener) {
        sequenceDataChangedListener = listener;
    }

    /**
     * With no listener set, the JSON is dropped.
     */
    public void notifySequenceDataChanged(String json) {
        if (sequenceDataChangedListener != null) {
            sequenceDataChangedListener.onSequenceDataChangedListener(json);
        }
    }

    public void setRingtonePickedListener(RingtonePicker.RingtonePickedListener listener) {
        ringtonePickedListener = listener;
    }

    /**
     * Preselects the alarm's stored sound and hides the "Silent" entry.
     */
    public void startRingtonePicker(AlarmData data) {
        startActivityForResult(ringtonePickerIntent(data.alarmSound, false), RINGTONE_REQUEST_CODE);
    }

    /**
     * Same picker, but "Silent" is offered as well.
     */
    public void startRingtonePickerShowSilents(Uri existing) {
        startActivityForResult(ringtonePickerIntent(existing, true), RINGTONE_REQUEST_CODE);
    }

    /**
     * Both pickers list alarm sounds and include the "Default" entry.
     */
    private Intent ringtonePickerIntent(Uri existing, boolean showSilent) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // No stored sound (null or an empty Uri) marks the default as the current one.
        boolean none = existing == null || existing.toString().isEmpty();
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                none ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : existing);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code, a cancelled pick, or no listener set get only the
        // super call.
        if (requestCode == RINGTONE_REQUEST_CODE && resultCode == RESULT_OK && ringtonePickedListener != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // "Silent" gives no Uri: it is handed on as an empty one.
            ringtonePickedListener.onRingtonePicked(picked != null ? picked : Uri.EMPTY);
        }
    }
}
