package net.dalmetia.mr2.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message to the user in a dialog with a single OK button.
 */
public class MessageDialogCreater {

    public static void showMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
