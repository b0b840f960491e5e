package net.dalmetia.mr2;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app chooser: its label, its icon and the intent that starts it the
 * way the launcher does.
 */
public class ApplicationInfo {

    public CharSequence title;
    public Drawable icon;
    public Intent intent;

    /**
     * Builds the launch intent for the given activity with the given flags.
     */
    public final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }
}
