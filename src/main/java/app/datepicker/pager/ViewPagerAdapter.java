/*
 * Serves a fixed list of prebuilt views as the pager's pages. Each page's key object is the view
 * itself: it is added to the container when instantiated and removed when destroyed. The page
 * count always equals the list's current size.
 */
package app.datepicker.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class ViewPagerAdapter extends PagerAdapter {

    @NotNull
    public ArrayList<View> views;

    public ViewPagerAdapter(@NotNull ArrayList<View> vList) {
        super();
        Intrinsics.checkNotNullParameter(vList, "vList");
        views = vList;
    }

    /**
     * 移除指定位置的页面
     */
    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
        Intrinsics.checkNotNullParameter(container, "container");
        Intrinsics.checkNotNullParameter(object, "object");
        // The view is looked up by position in the list; the object argument is not used.
        container.removeView(views.get(position));
    }

    /**
     * 添加指定位置的页面
     */
    @NotNull
    @Override
    public Object instantiateItem(@NotNull ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // Identity comparison works because instantiateItem returns the page's view as its key.
        return view == object;
    }

    /**
     * 页面数量
     */
    @Override
    public int getCount() {
        return views.size();
    }
}
