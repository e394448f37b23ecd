/*
 * Click listener that only dismisses the given dialog and ignores the clicked view;
 * PermissionDialog uses it for its cancel button.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener
{
    public final AlertDialog dialog;

    public DismissClickListener(AlertDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick( View it)
    {
        dialog.dismiss();
    }
}
