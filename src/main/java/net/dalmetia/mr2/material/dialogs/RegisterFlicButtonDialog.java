/*
 * Registers a Flic button through a DialogFragment. It scans with the shared FlicManager and
 * connects once to each newly discovered device. When any connected button sends a single or
 * double click, it switches to the registered view and enables save. Save stops the scan, reports
 * that button's id to the listener and dismisses the dialog. The scan is paused and resumed with
 * the fragment, and onDestroy drops the listeners and connections of every button found.
 */
package net.dalmetia.mr2.material.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.selrera.lib.FlicButton;
import io.selrera.lib.FlicButtonListener;
import io.selrera.lib.FlicManager;
import io.selrera.lib.FlicManagerAdapter;

import java.util.HashMap;

import net.dalmetia.mr2.R;

public class RegisterFlicButtonDialog extends DialogFragment {

    /**
     * The listener is not stored in the fragment's arguments, so this factory is the only way to
     * set it.
     */
    public static RegisterFlicButtonDialog newInstance(
            DialogResultListener dialogResultListener
    ) {
        RegisterFlicButtonDialog dialog = new RegisterFlicButtonDialog();
        dialog.dialogResultListener = dialogResultListener;
        return dialog;
    }

    private DialogResultListener dialogResultListener;
    private Button cancel;
    /**
     * Shown, and the progress view hidden, once a button has been clicked.
     */
    private View registered;
    private View searchingForFlic;
    private Button save;
    // Per-dialog record of discovered device ids, so each device is looked up and connected only
    // once, and let go when the dialog goes.
    private final HashMap<String,FlicButton> buttonMap = new HashMap<>();

    public interface DialogResultListener {
        public void onFlicButtonRegistered(String flicButtonDeviceId);
        public void onCancel();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not kept when the system recreates the dialog, so a recreated one closes.
        if (dialogResultListener == null) {
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the scan that onPause stopped; a scan still running is left as it is.
        FlicManager.getManager().startScan();
    }

    /**
     * Stops the scan only if it is running, before the fragment pauses.
     */
    @Override
    public void onPause() {
        FlicManager manager = FlicManager.getManager();
        if(manager.isScanning())
            manager.stopScan();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The buttons found are let go, so a later click no longer reaches this closed dialog.
        for (FlicButton button : buttonMap.values()) {
            button.setEventListener(null);
            button.disconnectOrAbortPendingConnection();
        }
        super.onDestroy();
    }

    /**
     * The views must be found before scanning starts, since a discovered button's click updates
     * them.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        getDialog().setTitle("register flic button");
        final ViewGroup root =
                (ViewGroup) inflater.inflate(R.layout.material_register_flic_dialog, container, false);

        findViews(root);
        searchForFlicButton();
        setCancelButtonAction();

        return root;
    }

    /**
     * dismiss() does not trigger onCancel, so this button closes the dialog without calling the
     * listener's onCancel.
     */
    private void setCancelButtonAction() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    final View v
            ) {
                dismiss();
            }
        });
    }

    /**
     * Points the shared manager's event listener at this dialog's buttonMap before starting the
     * scan.
     */
    private void searchForFlicButton() {
        FlicManager manager = FlicManager.getManager();
        manager.setEventListener(getDiscoveryListener(buttonMap));
        Log.d("BOB", "startScan");
        manager.startScan();
    }

    /**
     * A new device id is looked up, stored in the map, given the button listener and connected,
     * and false is returned. An id already in the map is not reconnected, and true is returned.
     */
    private FlicManagerAdapter getDiscoveryListener(
            final HashMap<String, FlicButton> buttonMap
    ) {
        return new FlicManagerAdapter() {
            @Override
            public boolean onDiscover(
                    final String deviceId,
                    final int signalStrength,
                    final boolean alreadyConnected
            ) {
                boolean handled;
                if(!buttonMap.containsKey(deviceId)) {
                    FlicButton button = FlicManager.getManager().getButtonByDeviceId(deviceId);
                    buttonMap.put(deviceId, button);
                    button.setEventListener(getButtonListener());
                    button.connect();
                    handled = false;
                }
                else {
                    handled = true;
                }
                return handled;
            }
        };
    }

    /**
     * Only single or double click events act. The connection callbacks just log, and the others do
     * nothing.
     */
    private FlicButtonListener getButtonListener() {
        return new FlicButtonListener() {
            @Override
            public void onReady(
                    final FlicButton flicButton
            ) {

            }

            @Override
            public void onDisconnect(
                    final FlicButton flicButton,
                    final int disconnectionReason
            ) {
                Log.d("BOB", "disconnected button " + flicButton.getName());
            }

            @Override
            public void onConnect(final FlicButton flicButton) {
                Log.d("BOB", "connected to button " + flicButton.getButtonId());
            }

            @Override
            public void onConnectionFailed(
                    final FlicButton flicButton,
                    final int errorCode
            ) {
                Log.d("BOB", "connection failed " + flicButton.getName() + "error code " + errorCode);
            }

            @Override
            public void onButtonUpOrDown(
                    final FlicButton flicButton,
                    final boolean wasQueued,
                    final int timeDiff,
                    final boolean isUp,
                    final boolean isClick
            ) {
            }

            @Override
            public void onButtonClickOrHold(
                    final FlicButton flicButton,
                    final boolean wasQueued,
                    final int timeDiff,
                    final boolean isClickOrSingleClickOrHold,
                    final boolean wasDoubleClick
            ) {
            }

            @Override
            public void onButtonSingleOrDoubleClick(
                    final FlicButton flicButton,
                    final boolean wasQueued,
                    final int timeDiff,
                    final boolean wasSingleClick,
                    final boolean wasDoubleClick
            ) {
                // Any single or double click from a connected button registers it. A later click
                // from another button replaces the save action, so the last button clicked is the
                // one saved.
                registerFlicButton(flicButton);
            }

            @Override
            public void onButtonSingleOrDoubleClickOrHold(
                    final FlicButton flicButton,
                    final boolean wasQueued,
                    final int timeDiff,
                    final boolean isSingleClick,
                    final boolean isDoubleClick,
                    final boolean isHold
            ) {

            }

            @Override
            public void onReadRemoteRssi(
                    final FlicButton flicButton,
                    final int rssi,
                    final int status
            ) {

            }

            @Override
            public void onBatteryStatus(
                    final FlicButton flicButton,
                    final int batteryStatus
            ) {

            }
        };
    }

    /**
     * runOnUiThread makes the view changes run on the UI thread, whichever thread delivers the
     * button callback.
     */
    private void registerFlicButton(
            final FlicButton flicButton
    ) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchingForFlic.setVisibility(View.GONE);
                registered.setVisibility(View.VISIBLE);
                // Each registration replaces the save listener, capturing the button that was
                // clicked.
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FlicManager manager = FlicManager.getManager();
                        if(manager.isScanning())
                            manager.stopScan();

                        // Reports the button's getButtonId() value before the dialog closes.
                        dialogResultListener.onFlicButtonRegistered(flicButton.getButtonId());
                        dismiss();
                    }
                });
                save.setEnabled(true);

            }
        });
    }

    /**
     * Runs when the dialog itself is cancelled, for example by back, and forwards that to the
     * listener.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        dialogResultListener.onCancel();
    }

    /**
     * The progress view serves as the searching state that registerFlicButton hides.
     */
    private void findViews(final ViewGroup parent) {
        registered = parent.findViewById(R.id.registeredState);
        cancel = (Button) parent.findViewById(R.id.cancel);
        save = (Button) parent.findViewById(R.id.save);
        searchingForFlic = parent.findViewById(R.id.progress);
    }


}
