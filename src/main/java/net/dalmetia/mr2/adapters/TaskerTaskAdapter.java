/*
 * Shows a list of TaskerTask entries, one "project/task" title per row, using the same row layout
 * as the app list. Rows are reused through TaskViewHolder, which is stored as each row view's tag.
 */
package net.dalmetia.mr2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.dalmetia.mr2.Fonts;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.TaskerTask;

public class TaskerTaskAdapter extends BaseAdapter {
  /**
   * The caller's list is kept as given, so the adapter shows whatever that list holds whenever the
   * list view asks.
   */
  List<TaskerTask> mTasks;
  LayoutInflater mLayoutInflator;
  Context context;

  public TaskerTaskAdapter(List<TaskerTask> tasks, Context context) {
    this.mTasks = tasks;
    this.context=context;
    mLayoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return mTasks.size();
  }

  @Override
  public Object getItem(int i) {
    return mTasks.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    TaskViewHolder viewHolder = null;
    View v = view;
    // Inflates a row and attaches its holder only when there is no view to recycle.
    if (v == null) {
      v = mLayoutInflator.inflate(R.layout.material_app_list_item, null, true);
      viewHolder = new TaskViewHolder(v, context);
      v.setTag(viewHolder);
    } else {
      viewHolder = (TaskViewHolder) view.getTag();
    }

    if (viewHolder != null) viewHolder.populate(mTasks.get(i));
    return v;
  }

  static class TaskViewHolder {
    ImageView mAppIcon;
    TextView mTaskName;

    TaskViewHolder(View view, Context c) {
      mTaskName = (TextView) view.findViewById(R.id.appTitle);
      // The font is set once, when a row is inflated, and recycled rows keep it.
      mTaskName.setTypeface(Fonts.gothamRound(c));
    }

    void populate(TaskerTask taskerTask) {
      // For projName "Home" and taskName "Morning", the row reads "Home/Morning".
      mTaskName.setText(taskerTask.projName + "/" + taskerTask.taskName);
    }
  }
}
