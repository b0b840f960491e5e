package net.dalmetia.mr2.material;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.dalmetia.mr2.ApplicationInfo;
import net.dalmetia.mr2.datastore.AlarmSequenceItemData;
import net.dalmetia.mr2.datastore.TaskType;
import net.dalmetia.mr2.datastore.TaskerTask;
import net.dalmetia.mr2.datastore.WebPageInfo;
import net.dalmetia.mr2.material.dialogs.AppChooserDialog;
import net.dalmetia.mr2.material.dialogs.TaskerChooserDialog;
import net.dalmetia.mr2.material.dialogs.UrlChooserDialog;

/**
 * Wires one button of a "what to run" radio group to a sequence step. The buttons stand in
 * TaskType order inside their group: web page, app, Tasker task, nothing. A button is checked when
 * the step's task is of its type; a click opens the matching chooser, and the choice is written
 * into the step in the form AlarmEndTaskHelper reads back. Calling it again rewires the button.
 */
public class ChooseWhatToRunHelper {

    public static void chooseWhatToRun(final CompoundButton button, final AlarmSequenceItemData item, final FragmentManager fm) {
        final TaskType type = TaskType.values()[((ViewGroup) button.getParent()).indexOfChild(button)];
        button.setChecked(item.taskIntentType == type.ordinal());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case WEB_PAGE:
                        UrlChooserDialog.newInstance(new UrlChooserDialog.DialogResultListener() {
                            @Override
                            public void onUrlChosen(WebPageInfo webPageInfo) {
                                setTask(item, TaskType.WEB_PAGE, webPageInfo.url, webPageInfo.name);
                            }
                        }).show(fm, "urlChooserDialog");
                        break;
                    case APP:
                        AppChooserDialog.newInstance(new AppChooserDialog.DialogResultListener() {
                            @Override
                            public void onAppChosen(ApplicationInfo appInfo) {
                                // Read back with Intent.parseUri when the alarm is turned off.
                                setTask(item, TaskType.APP, appInfo.intent.toUri(0), appInfo.title.toString());
                            }
                        }).show(fm, "appChooserDialog");
                        break;
                    case TASKER:
                        TaskerChooserDialog.newInstance(new TaskerChooserDialog.DialogResultListener() {
                            @Override
                            public void onTaskerTaskChosen(TaskerTask taskerTask) {
                                // Tasker runs a task by its name.
                                setTask(item, TaskType.TASKER, taskerTask.taskName, taskerTask.taskName);
                            }
                        }).show(fm, "taskerChooserDialog");
                        break;
                    default:
                        setTask(item, TaskType.NONE, "", "");
                        break;
                }
            }
        });
    }

    private static void setTask(AlarmSequenceItemData item, TaskType type, String intent, String name) {
        item.taskIntentType = type.ordinal();
        item.taskIntent = intent;
        item.taskIntentName = name;
    }
}
