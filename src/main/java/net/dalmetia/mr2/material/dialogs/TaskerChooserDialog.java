/*
 * Lists the tasks that the Tasker app exposes and hands the one the user taps to a
 * DialogResultListener. newInstance stores the listener. onCreateView inflates the layout, caches
 * its views and starts LoadTaskerTasksTask. The task's background step fills mTaskerTasks from
 * Tasker's content provider, and its main-thread step then shows either the list or an empty-state
 * message and hides the progress view. The list, the adapter and the click handler all share
 * mTaskerTasks, so list positions map straight onto its indices.
 */
package net.dalmetia.mr2.material.dialogs;

import android.app.DialogFragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dinglisch.android.tasker.TaskerIntent;
import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.adapters.TaskerTaskAdapter;
import net.dalmetia.mr2.datastore.TaskerTask;

public class TaskerChooserDialog extends DialogFragment {

	/**
	 * Replaced wholesale on the background thread in loadTaskerTasks and read on the main thread
	 * only once onPostExecute has run.
	 */
	private ArrayList<TaskerTask> mTaskerTasks;
	private ListView listView;
	private Button   cancel;
	private View     progress;

	private DialogResultListener dialogResultListener;

	private View     emptyState;
	private TextView emptyStateText;

	/**
	 * Returns true if tasker is present on the system and we can use it
	 */
	private boolean checkForTaskerSupport() {
		// Used here only to choose the empty-state wording: with Tasker ready, an empty list means
		// no tasks were returned; otherwise the text says Tasker is not configured.
		return (TaskerIntent.testStatus(MRApp.appContext) == TaskerIntent.Status.OK);
	}

	/**
	 * Must run before the loader is started and the cancel action is set, because both later steps
	 * dereference the fields filled here.
	 */
	private void findViews ( ViewGroup viewgoup ) {
		listView = ((ListView)viewgoup.findViewById( R.id.listView ) );
		cancel = ((Button)viewgoup.findViewById( R.id.cancel ) );
		progress = viewgoup.findViewById( R.id.progress );
		emptyState = viewgoup.findViewById( R.id.emptyState );
		emptyStateText = ((TextView)viewgoup.findViewById( R.id.emptyStateText ) );
	}

	private void loadTaskerTasks () {

		// A fresh list on each run, so a repeated load never appends to an earlier result.
		mTaskerTasks = new ArrayList<TaskerTask>();

		// Query the database

		Cursor c = MRApp.appContext.getContentResolver().query( Uri.parse( "content://net.dinglisch.android.tasker/tasks" ),
				null,
				null,
				null,
				null );

		// A null cursor, as ContentResolver returns when the provider cannot be reached, leaves
		// the list empty, and the empty state is shown later.
		if ( c != null ) {
			// Column indices are looked up once by name and then reused for every row.
			int nameCol = c.getColumnIndex( "name" );
			int projectNameCol = c.getColumnIndex( "project_name" );

			while ( c.moveToNext() ) {
				// Each row is logged as project/task; for example, project Home with task Wake
				// logs Home/Wake.
				Log.d( "MR2", c.getString( projectNameCol ) + "/" + c.getString( nameCol ) );

				TaskerTask taskerTask = new TaskerTask();
				taskerTask.projName = c.getString( projectNameCol );
				taskerTask.taskName = c.getString( nameCol );

				mTaskerTasks.add( taskerTask );
			}
			// Closed only after every row has been copied into TaskerTask objects, since the
			// strings are read from the open cursor.
			c.close();
		}

	}

	public static TaskerChooserDialog newInstance ( DialogResultListener dialogResultListener ) {
		TaskerChooserDialog taskerChooserDialog = new TaskerChooserDialog();
		taskerChooserDialog.dialogResultListener = dialogResultListener;
		return taskerChooserDialog;
	}

	private void setCancelButtonAction () {
		cancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              dismiss();
            }
          });
	}

	private void setEmptyState () {
		if ( checkForTaskerSupport() ) {
			emptyStateText.setText( MRApp.appContext.getString( R.string.tasker_tasks_not_found ) );
		} else {
			emptyStateText.setText( MRApp.appContext.getString( R.string.tasker_not_configured_text ) );
		}

		emptyState.setVisibility( View.VISIBLE );
		listView.setVisibility( View.GONE );
	}

	private void setupTaskerList () {
		emptyState.setVisibility( View.GONE );
		listView.setVisibility( View.VISIBLE );
		// The adapter gets the same list that the click handler indexes, so tapping position n
		// delivers mTaskerTasks.get(n).
		listView.setAdapter( new TaskerTaskAdapter( mTaskerTasks, listView.getContext() ));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TaskerTask taskerTask = mTaskerTasks.get( position );
                dialogResultListener.onTaskerTaskChosen( taskerTask );
                TaskerChooserDialog.this.dismiss();
            }
        });
	}

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The listener is not kept when the system recreates the dialog, so a recreated one closes.
		if ( dialogResultListener == null ) {
			dismiss();
		}
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		getDialog().setTitle( MRApp.appContext.getString( R.string.taskerchooser_dialog_title ) );

		ViewGroup viewGroup = ( ViewGroup )inflater.inflate( R.layout.material_listview_dialog, container, false );

		findViews( viewGroup );

		// Started after findViews because onPostExecute touches the cached views; the result
		// arrives asynchronously, so the progress view stays visible until then.
		new LoadTaskerTasksTask().execute();

		setCancelButtonAction();

		return viewGroup;
	}

	/**
	 * Callback for when the list of tasker tasks has been loaded.
	 * This will set up the listview and make UI operations
	 */
	void onHasFetchedTaskerTasks () {
		// An empty list covers both a null cursor and a provider that returned no rows.
		if ( mTaskerTasks.isEmpty() ) {
			setEmptyState();
		} else {
			setupTaskerList();
		}

		// Hidden in either branch, once the list or the empty state has taken its place.
		progress.setVisibility( View.GONE );
	}

	public static interface DialogResultListener {
		public void onTaskerTaskChosen ( TaskerTask taskerTask );
	}

	/**
	 * Background task for loading and listing tasker tasks
	 */
	public class LoadTaskerTasksTask extends AsyncTask< Void, Void, Void > {

		@Override
		protected Void doInBackground ( Void... params ) {
			// The provider query runs off the main thread; onPostExecute below runs on the main
			// thread, where touching views is allowed.
			loadTaskerTasks();
			return null;
		}

		@Override
		protected void onPostExecute ( Void aVoid ) {
			onHasFetchedTaskerTasks();
		}
	}

}
