package net.dalmetia.mr2.material;

import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.dalmetia.mr2.material.view.GraphView;

/**
 * Pages of the wake-up statistics: each page is one GraphView showing the points of one
 * GraphPage.
 */
public class GraphPagerAdapter extends PagerAdapter {

    /**
     * The points of one page. The list is kept, not copied, so points added to it later show.
     */
    public static class GraphPage {
        final List<Pair<String, Float>> data;

        public GraphPage(List<Pair<String, Float>> data) {
            this.data = data;
        }
    }

    private final List<GraphPage> pages;

    public GraphPagerAdapter(List<GraphPage> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The data is set before the view is laid out, because GraphView's layout reads it.
        GraphView graphView = new GraphView(container.getContext());
        graphView.setGraphData(pages.get(position).data);
        container.addView(graphView);
        return graphView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
