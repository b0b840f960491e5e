/*
 * Contract for overlay dialogs that can be dismissed and report completed dismissal through a
 * callback.
 */
package net.dalmetia.mr2.material.tutorial;

public interface CurtainDialog {
    interface OnDismissDialog {
        void onDismiss();
    }

    void dismissDialog();

    void setDismissAction(CurtainDialog.OnDismissDialog onDismissDialog);

}
