/*
 * Listener for the confirmation dialog's OK button: a click runs the caller's listener, then
 * dismisses the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

public final class ConfirmClickListener implements View.OnClickListener
{
    public final View.OnClickListener listener;
    public final AlertDialog dialog;

    public ConfirmClickListener( View.OnClickListener listener, AlertDialog dialog)
    {
        super();
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick( View view)
    {
        // The caller's action runs first, so an exception thrown here skips the dismiss and leaves
        // the dialog open.
        listener.onClick( view);
        dialog.dismiss();
    }
}
