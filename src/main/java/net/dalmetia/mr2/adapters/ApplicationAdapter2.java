/*
 * Lists the device's launchable activities, each with its label and icon, for a list view. The
 * constructor starts LoadAppsTask: its background step queries the package manager into
 * mApplications, and its main-thread step copies that list into mApps, refreshes the view and
 * calls the listener. Until then mApps is empty, so the list shows no rows. getView reuses rows
 * through AppViewHolder, which is stored as each row view's tag.
 */
package net.dalmetia.mr2.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalmetia.mr2.ApplicationInfo;
import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;

public class ApplicationAdapter2 extends BaseAdapter {
  /**
   * Built on the background thread by loadApplications and read by setupAppList once the task
   * returns to the main thread.
   */
  private ArrayList<ApplicationInfo> mApplications;
  /**
   * The list the adapter actually shows; it changes only in setupAppList.
   */
  List<ApplicationInfo> mApps;
  LayoutInflater mLayoutInflator;
  /**
   * Must be non-null, because setupAppList calls it without a check.
   */
  private OnLoadedDataCompleteListener onLoadedDataCompleteListener;
  Context context;

  public interface OnLoadedDataCompleteListener {
    void onLoadedDataComplete();
  }

  public ApplicationAdapter2(Context context, OnLoadedDataCompleteListener loadedDataCompleteListener) {
    onLoadedDataCompleteListener = loadedDataCompleteListener;
    mApps = new ArrayList<ApplicationInfo>();

    // Loading starts here, so getCount returns 0 until onPostExecute has run setupAppList.
    new LoadAppsTask().execute();
    this.context = context;

    mLayoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  public class LoadAppsTask extends AsyncTask<Void, Void, Void> {


    @Override
    protected Void doInBackground(Void... voids) {
      // Passing true always forces a fresh query, even when mApplications already holds entries.
      loadApplications(true);

      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      setupAppList();
    }
  }


  private void loadApplications(boolean isLaunching) {
    // Only reload when asked to, or when nothing has been loaded yet
    if (!isLaunching && mApplications != null) {
      return;
    }

    PackageManager manager = MRApp.appContext.getPackageManager();

    // ACTION_MAIN plus CATEGORY_LAUNCHER matches the activities that appear in a home-screen
    // launcher.
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
    // Sorts by each activity's visible label, so rows come out alphabetically.
    Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

    if (apps != null) {
      final int count = apps.size();

      // The list is created once and cleared on later reloads, so a reload replaces entries rather
      // than adding to them.
      if (mApplications == null) {
        mApplications = new ArrayList<ApplicationInfo>(count);
      }
      mApplications.clear();

      for (int i = 0; i < count; i++) {
        ApplicationInfo application = new ApplicationInfo();
        ResolveInfo info = apps.get(i);

        application.title = info.loadLabel(manager);
        // The component is built from the owning package name and the activity class name, so it
        // names one exact activity even when a package has several launcher entries.
        application.setActivity(new ComponentName(
                info.activityInfo.applicationInfo.packageName,
                info.activityInfo.name),
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Icons and labels are loaded here, off the main thread, so getView only sets
        // already-loaded values.
        application.icon = info.activityInfo.loadIcon(manager);

        mApplications.add(application);
      }
    }
  }


  @Override
  public int getCount() {
    return mApps.size();
  }

  @Override
  public Object getItem(int i) {
    return mApps.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    AppViewHolder viewHolder = null;
    View v = view;
    // A null view means there is no row to recycle, so one is inflated and given a new holder as
    // its tag; a recycled view already carries its holder.
    if (v == null) {
      v = mLayoutInflator.inflate(R.layout.material_app_list_item, null, true);
      viewHolder = new AppViewHolder(v, context);
      v.setTag(viewHolder);
    } else {
      viewHolder = (AppViewHolder) view.getTag();
    }

    if (viewHolder != null) viewHolder.populate(mApps.get(i));
    return v;
  }

  /**
   * Runs on the main thread; observers are notified before the listener is called, so the listener
   * already sees the new count.
   */
  void setupAppList() {
    mApps.clear();
    for (int i = 0; i < mApplications.size(); i++) {
      mApps.add(mApplications.get(i));
    }
    notifyDataSetChanged();
    onLoadedDataCompleteListener.onLoadedDataComplete();
  }

  /**
   * Caches a row's icon and title views, so findViewById runs once per inflated row rather than on
   * every bind.
   */
  static class AppViewHolder {
    ImageView mAppIcon;
    TextView mAppName;

    AppViewHolder(View view, Context context) {
      mAppIcon = (ImageView) view.findViewById(R.id.appIcon);
      mAppName = (TextView) view.findViewById(R.id.appTitle);

    }

    void populate(ApplicationInfo app) {
      mAppIcon.setVisibility(View.VISIBLE);
      mAppIcon.setImageDrawable(app.icon);
      mAppName.setText(app.title);

    }
  }
}
