/*
 * Shared click listener with no state whose handler does nothing; use it through its single
 * instance.
 */
package app.datepicker;

import android.view.View;

/**
 * 占位点击事件
 */
public final class BlankClickListener implements View.OnClickListener {
    public static final BlankClickListener INSTANCE = new BlankClickListener();

    @Override
    public final void onClick(View view) {
    }
}
