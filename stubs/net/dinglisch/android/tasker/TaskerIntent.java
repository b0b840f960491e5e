// Stand-in for Tasker's public TaskerIntent helper (Tasker is another app). It builds the
// broadcast that asks Tasker to run a named task, and tells from the package manager whether
// Tasker is there to take it.
package net.dinglisch.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.tasker";
    public static final String TASKER_PACKAGE_MARKET = TASKER_PACKAGE + "m";
    public static final String ACTION_TASK = TASKER_PACKAGE + ".ACTION_TASK";
    public static final String PERMISSION_RUN_TASKS = TASKER_PACKAGE + ".PERMISSION_RUN_TASKS";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String EXTRA_VERSION_NUMBER = "version_number";
    public static final String INTENT_VERSION_NUMBER = "1.1";

    public enum Status { NotInstalled, NoPermission, NoReceiver, OK }

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        putExtra(EXTRA_VERSION_NUMBER, INTENT_VERSION_NUMBER);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    public static Status testStatus(Context context) {
        if (!isInstalled(context, TASKER_PACKAGE) && !isInstalled(context, TASKER_PACKAGE_MARKET)) {
            return Status.NotInstalled;
        }
        if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED) {
            return Status.NoPermission;
        }
        if (context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_TASK), 0).isEmpty()) {
            return Status.NoReceiver;
        }
        return Status.OK;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
