/*
 * Supplies a list view with a built-in set of web bookmarks and shows only each bookmark's name.
 * Loading goes from LoadBookmarksTask's background step, which fills mLoadedWebPages, to its
 * main-thread step, which copies the list into mBookmarks, notifies observers and calls the
 * supplied listener. getView reuses rows through BookmarkViewHolder, kept as each row view's tag.
 */
package net.dalmetia.mr2.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.WebPageInfo;

/**
 * Shows a fixed bookmark list. It is empty until LoadBookmarksTask has built it and
 * setupBookmarkList has copied it in on the main thread.
 */
public class WebPageBookmarkAdapter2 extends BaseAdapter {
  /**
   * The list actually shown; it changes only in setupBookmarkList.
   */
  List<WebPageInfo> mBookmarks;
  LayoutInflater mLayoutInflator;
  Context context;
  /**
   * Rebuilt as a new list on each loadBookmarks call and read by setupBookmarkList.
   */
  private ArrayList<WebPageInfo> mLoadedWebPages;

  public interface OnLoadedDataCompleteListener {
    void onLoadedDataComplete();
  }

  /**
   * Must be non-null, because setupBookmarkList calls it without a check.
   */
  private OnLoadedDataCompleteListener onLoadedDataCompleteListener;

  public WebPageBookmarkAdapter2(Context context, OnLoadedDataCompleteListener loadedDataCompleteListener) {
    onLoadedDataCompleteListener = loadedDataCompleteListener;
    this.context = context;
    mBookmarks = new ArrayList<WebPageInfo>();
    // getCount returns 0 until this task's onPostExecute has run.
    new LoadBookmarksTask().execute();
    mLayoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  public class LoadBookmarksTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
      loadBookmarks();
      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      setupBookmarkList();
    }
  }


  private void loadBookmarks() {
    // A fresh list is built on every call, so repeated loads never add duplicates; it ends up with
    // twelve entries.
    mLoadedWebPages = new ArrayList<WebPageInfo>();
    mLoadedWebPages.add(new WebPageInfo("The verge", "http://www.theverge.com"));
    mLoadedWebPages.add(new WebPageInfo("Gizmodo", "http://www.gizmodo.com"));
    mLoadedWebPages.add(new WebPageInfo("Vice", "http://www.vice.com"));
    mLoadedWebPages.add(new WebPageInfo("The lifehacker", "http://www.lifehacker.com"));
    mLoadedWebPages.add(new WebPageInfo("Reddit", "https://www.reddit.com"));

    mLoadedWebPages.add(new WebPageInfo("CNN", "http://www.cnn.com"));
    mLoadedWebPages.add(new WebPageInfo("New York Times", "http://www.nytimes.com"));
    mLoadedWebPages.add(new WebPageInfo("BBC", "http://www.bbc.co.uk"));

    mLoadedWebPages.add(new WebPageInfo("QQ(chinese)", "http://www.qq.com"));
    mLoadedWebPages.add(new WebPageInfo("Spiegel(german)", "www.spiegel.de"));
    mLoadedWebPages.add(new WebPageInfo("elpais(spanish)", "www.elpais.com"));

    mLoadedWebPages.add(new WebPageInfo("Example Studio(developers of app)", "www.examplestudio.example"));
  }


  @Override
  public int getCount() {
    return mBookmarks.size();
  }

  @Override
  public Object getItem(int i) {
    return mBookmarks.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    BookmarkViewHolder viewHolder = null;
    View v = view;
    // Inflates a row and attaches its holder only when there is no view to recycle.
    if (v == null) {
      v = mLayoutInflator.inflate(R.layout.material_web_bookmark_item, null, true);
      viewHolder = new BookmarkViewHolder(v, context);
      v.setTag(viewHolder);
    } else {
      viewHolder = (BookmarkViewHolder) view.getTag();
    }

    if (viewHolder != null) viewHolder.populate(mBookmarks.get(i));
    return v;
  }

  void setupBookmarkList() {
    mBookmarks.clear();
    // Copies in order, so list position i matches index i of the loaded list.
    for (int i=0;i<mLoadedWebPages.size();i++)
    {
      mBookmarks.add(mLoadedWebPages.get(i));
    }
    // Observers are notified before the listener is called, so the listener already sees the full
    // count.
    notifyDataSetChanged();
    onLoadedDataCompleteListener.onLoadedDataComplete();
  }

  /**
   * Caches the row's title view so that binding a recycled row skips findViewById.
   */
  static class BookmarkViewHolder {
    ImageView mAppIcon;
    TextView mBookmarkName;

    BookmarkViewHolder(View view, Context c) {
      mBookmarkName = (TextView) view.findViewById(R.id.appTitle);
    }

    void populate(WebPageInfo bookmark) {
      // Only the name is shown; the address stays in the WebPageInfo that getItem returns.
      mBookmarkName.setText(bookmark.name);
    }
  }
}
