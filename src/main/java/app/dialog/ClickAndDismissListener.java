/*
 * Wraps a click listener so that each click first runs the wrapped listener and then dismisses the
 * given dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

public final class ClickAndDismissListener implements View.OnClickListener
{
    public final View.OnClickListener listener;
    public final AlertDialog dialog;

    public ClickAndDismissListener( View.OnClickListener listener, AlertDialog dialog)
    {
        super();
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick( View view)
    {
        // This runs before dismiss, so the wrapped listener still sees the dialog open; if it
        // throws, the dialog stays open.
        listener.onClick( view);
        dialog.dismiss();
    }
}
