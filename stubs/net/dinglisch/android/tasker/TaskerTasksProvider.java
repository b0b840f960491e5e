// Plain stand-in for Tasker's task list, content://net.dinglisch.android.tasker/tasks (Tasker is
// another app). It holds in memory the tasks a run or a test inserts, each with the columns
// "project_name" and "name", and lists them on query.
package net.dinglisch.android.tasker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class TaskerTasksProvider extends ContentProvider {

    public static final String AUTHORITY = TaskerIntent.TASKER_PACKAGE;
    public static final Uri TASKS_URI = Uri.parse("content://" + AUTHORITY + "/tasks");
    public static final String PROJECT_NAME = "project_name";
    public static final String NAME = "name";

    private final List<String[]> tasks = new ArrayList<String[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{PROJECT_NAME, NAME});
        for (String[] task : tasks) {
            cursor.addRow(task);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        tasks.add(new String[]{values.getAsString(PROJECT_NAME), values.getAsString(NAME)});
        return Uri.withAppendedPath(TASKS_URI, String.valueOf(tasks.size() - 1));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
