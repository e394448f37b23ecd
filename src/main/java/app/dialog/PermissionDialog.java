/*
 * Builds and shows a two-button confirmation dialog from a custom layout holding HTML-formatted
 * text. show inflates the layout, wraps it in an AlertDialog, then wires the cancel button to a
 * plain dismiss and the OK button to the caller's listener followed by a dismiss. Day colours and
 * backgrounds are applied first and, when CalendarHelper reports night mode, are replaced by night
 * variants before the dialog is shown. showDefault is a static entry point that resolves a
 * defaulted showCancel flag from a bit mask.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.util.CalendarHelper;

import mfu.loner.happyevents.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PermissionDialog
{
    @Nullable
    public Context context;

    public PermissionDialog( @NotNull Context context)
    {
        super();
        this.context = context;
    }

    /**
     * Any mask with bit 16 set, such as 16 or 17, shows the cancel button even when showCancel is
     * false; with mask 0 the given showCancel is used as is.
     */
    public static void showDefault( PermissionDialog receiver, String description, String okTitle, View.OnClickListener okListener, String cancelTitle, boolean showCancel, int mask)
    {
        // bit 16 set in mask means showCancel was left out and defaults to true
        boolean cancelVisible = (mask & 16) != 0 ? true : showCancel;
        receiver.show( description, okTitle, okListener, cancelTitle, cancelVisible);
    }

    public final void show( @NotNull String dialogDiscription, @NotNull String btnOkTitle, @NotNull View.OnClickListener btnOkListener, @NotNull String btnCancelTitle, boolean showCancel)
    {
        // Inflated with no parent; the dialog window becomes its container through setView below.
        View subView = LayoutInflater.from(context).inflate(R.layout.permission_subview, null);
        subView.setBackgroundResource(R.drawable.subview_corner_white_small);
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        builder.setView( subView);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();

        // A transparent window background lets the rounded corners of the subview background show
        // instead of the default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        window.getDecorView().setPadding(40, 0, 40, 0);             // 设置边框

        TextView contentView = subView.findViewById( R.id.perm_content);
        // The description is parsed as HTML in legacy mode, so callers can pass markup such as
        // bold tags.
        contentView.setText( Html.fromHtml( dialogDiscription, Html.FROM_HTML_MODE_LEGACY));

        Button btnCancel = subView.findViewById( R.id.comfirm_cancel);
        btnCancel.setBackgroundResource(R.drawable.btn_dialog_cancel);
        // Cancel only closes the dialog; the caller gets no callback.
        btnCancel.setOnClickListener( new DismissClickListener(dialog));

        btnCancel.setText( btnCancelTitle);
        btnCancel.setTextColor( context.getResources().getColor( R.color.colorBlack, null));
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        if ( !showCancel)
        {
            // 不显示“取消”按钮
            btnCancel.setVisibility(View.GONE);
        }

        Button btnOk = subView.findViewById( R.id.comfirm_ok);
        btnOk.setBackgroundResource(R.drawable.btn_dialog_ok);
        // OK runs the caller's listener and then dismisses the dialog.
        btnOk.setOnClickListener( new ConfirmClickListener(btnOkListener, dialog));
        btnOk.setText( btnOkTitle);
        btnOk.setTextColor(context.getResources().getColor( R.color.colorDialogOk, null));

        // Night styling runs after the day styling so that it overrides the backgrounds and
        // colours set above; moved earlier, the day values would win.
        if (CalendarHelper.helper.isNightMode( context))
        {
            subView.setBackgroundResource(R.drawable.subview_corner_black_small);
            contentView.setTextColor( context.getResources().getColor( R.color.colorNightText, null));
            btnCancel.setBackgroundResource(R.drawable.btn_dialog_cancel_night);
            btnCancel.setTextColor(context.getResources().getColor( R.color.colorNightText, null));
            btnOk.setBackgroundResource(R.drawable.btn_dialog_ok_night);
            btnOk.setTextColor(context.getResources().getColor( R.color.colorDialogOkNight, null));
        }

        // Shown last, after every view has been configured.
        dialog.show();
    }
}
