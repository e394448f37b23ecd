package app.datepicker.pager;

import android.view.View;
import android.view.ViewGroup;

import b.n.a.a;
import support.collections.g_2;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Each page is one view from views, and position indexes that list directly.
 */
public final class ViewPagerAdapter extends a {

    @NotNull
    public ArrayList<View> views;

    public ViewPagerAdapter(@NotNull ArrayList<View> vList) {
        super();
        g_2.f(vList, "vList");
        // The caller's list is kept as is, so later changes to it change the pages.
        views = vList;
    }

    /**
     * 移除指定位置的页面
     */
    @Override
    public void a(@NotNull ViewGroup container, int position, @NotNull Object object) {
        g_2.f(container, "container");
        g_2.f(object, "object");
        // views must still hold the destroyed page at this index.
        container.removeView(views.get(position));
    }

    /**
     * 页面数量
     */
    @Override
    public int b() {
        return views.size();
    }
}
