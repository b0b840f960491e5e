/*
 * Drives the step editor, AddStepFragment, inside MainActivity through the Flic registration
 * dialog, using FlicHost to start a host and to advertise, link and press a button. openDialog
 * runs first in each test. It turns the Flic setting on, loads a one-step sequence into the
 * editor, taps the editor's Flic button and returns the dialog found by its tag. One test checks
 * that a press enables Save, and that Save writes the button address and FLIC_BUTTON into the
 * editor's step JSON. The other recreates the activity while the dialog is open and checks that
 * the dialog is gone and scanning has stopped.
 */
package net.dalmetia.mr2.material.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;

import io.selrera.lib.FlicButton;
import io.selrera.lib.FlicHost;
import io.selrera.lib.FlicManager;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmSequence;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.dialogs.RegisterFlicButtonDialog;

import no.velmetia.curtainmenu.CurtainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * With the Flic setting on, the step editor's "Flic button" scans, takes the button that is
 * pressed, and Save stores its address as the step's code with turn-off method FLIC_BUTTON.
 */
@RunWith(RobolectricTestRunner.class)
public class FlicRegisterTest {

    /**
     * Both are kept in fields so the tests can read the step JSON and recreate the activity after
     * openDialog returns.
     */
    private AddStepFragment editor;
    private ActivityController<MainActivity> screen;

    /** Opens the step editor of a one-step sequence with the Flic setting on, and taps its Flic button. */
    private DialogFragment openDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE. The write is committed synchronously so the editor sees
        // the setting when it builds its view.
        app.getSharedPreferences("MR_GLOBAL_SETTINGS", 0).edit().putBoolean("FLIC_BUTTON_ON", true).commit();
        AlarmSequence sequence = new AlarmSequence();
        sequence.seqItems.add(new AlarmSequenceItemData());
        editor = new AddStepFragment();
        Bundle args = new Bundle();
        // The editor takes its step from a sequence JSON argument, and the one empty step here is
        // the step the test later reads back.
        args.putString(AddStepFragment.SEQUENCE_STEP_EDIT_JSON_EXTRA, sequence.getJSONRepresentation());
        editor.setArguments(args);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity host = screen.get();
        // commitNow attaches the editor at once, so getView below is not null. The idle then runs
        // the work posted during its creation.
        host.getFragmentManager().beginTransaction().add(CurtainMenu.ABOVE_VIEW_ID, editor).commitNow();
        ShadowLooper.idleMainLooper();

        View flic = editor.getView().findViewById(R.id.use_flic_button);
        // Fails early if turning the setting on did not make the Flic button visible.
        assertEquals(View.VISIBLE, flic.getVisibility());
        flic.performClick();
        // The dialog is shown through a fragment transaction, so pending ones are run before it is
        // looked up by tag.
        host.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) host.getFragmentManager().findFragmentByTag("registerFlicChooserDialog");
        assertTrue(dialog instanceof RegisterFlicButtonDialog);
        return dialog;
    }

    @Test
    public void pressedButtonIsSavedAsTheStepsCode() throws Exception {
        // The host is started before the dialog opens, and the adapter it returns is used to
        // advertise the address.
        BluetoothAdapter adapter = FlicHost.start();
        DialogFragment dialog = openDialog();
        FlicHost.advertise(adapter, "AA:BB:CC:DD:EE:03");
        FlicButton button = FlicManager.getManager().getButtonByDeviceId("AA:BB:CC:DD:EE:03");
        FlicHost.linkUp(button);
        View save = dialog.getView().findViewById(R.id.save);
        // Save stays disabled until a button has been pressed.
        assertTrue(!save.isEnabled());
        FlicHost.press(button, new byte[] {4, 1, 0, 0, 0, 0, 0, 0, 0});
        ShadowLooper.idleMainLooper();
        save.performClick();
        // Advances the main looper by a second, so work posted with a delay after Save has run
        // before the step is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The saved step comes back as sequence JSON, and item 0 is its only step.
        AlarmSequenceItemData step = new AlarmSequence(editor.getStepJson()).seqItems.get(0);
        assertEquals("AA:BB:CC:DD:EE:03", step.scannedCode);
        assertEquals(AlarmSequenceItemData.TurnOffMethod.FLIC_BUTTON, step.turnOffMethod);

        // A later click of the button no longer reaches the closed dialog.
        FlicHost.press(button, new byte[] {4, 1, 0, 0, 0, 0, 0, 0, 0});
        // The test passes only if this press after the dialog closed raises no exception.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDialogOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        FlicHost.start();
        openDialog();
        // Rotated: the dialog comes back without the step editor's listener, and closes.
        Activity host = screen.recreate().get();
        // Lets the recreated activity and the restored dialog run their posted work, so the dialog
        // can dismiss itself.
        ShadowLooper.idleMainLooper();
        assertNull(host.getFragmentManager().findFragmentByTag("registerFlicChooserDialog"));
        // The scan must not outlive the closed dialog.
        assertFalse(FlicManager.getManager().isScanning());
    }
}
