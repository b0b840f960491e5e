package net.dalmetia.mr2.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds a confirmation dialog with a yes and a no button. The caller shows it.
 */
public class YesNoDialogCreater {

    public static AlertDialog createYesNoDialog(Context context, String title, String yes, String no,
                                                DialogInterface.OnClickListener onYes,
                                                DialogInterface.OnClickListener onNo) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(yes, onYes)
                .setNegativeButton(no, onNo)
                .create();
    }
}
