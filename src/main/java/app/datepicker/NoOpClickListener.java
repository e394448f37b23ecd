/*
 * Shared click listener with no state whose handler does nothing; use it through its single
 * instance.
 */
package app.datepicker;

import android.view.View;

/**
 * 占位点击事件
 */
public final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View view) {
    }
}
