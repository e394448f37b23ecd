/*
 * Shows short toasts whose view is a padded TextView styled by a type code: 0 plain, 1 warning, 2
 * ok. One Toast is created lazily and then reused, so each call replaces the view of that same
 * toast object instead of building a new one.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;
import android.widget.Toast;

import mfu.loner.happyevents.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ToastHelper
{
    @SuppressLint("ShowToast")
    public final void show( @NotNull String tip, int type)
    {
        TextView subView = new TextView( context);
        Resources resources = context.getResources();
        // 20dp converted to pixels
        int padding = (int) (20 * resources.getDisplayMetrics().density + 0.5F);
        if (toast == null)
        {
            toast = Toast.makeText( context, "", Toast.LENGTH_SHORT);
        }
        // Any type other than 0, 1 or 2 gets no background drawable, only the white text.
        if (type == 0)
        {
            subView.setBackgroundResource(R.drawable.toast_corner);
        }
        else if (type == warningType)
        {
            subView.setBackgroundResource(R.drawable.toast_corner_warning);
        }
        else if (type == okType)
        {
            subView.setBackgroundResource(R.drawable.toast_corner_ok);
        }
        subView.setTextColor( context.getResources().getColor( R.color.colorWhiteFB, null));
        subView.setText( tip);
        subView.setPadding( padding, padding, padding, padding);
        toast.setView( subView);
        toast.show();
    }

    public ToastHelper( @Nullable Context context)
    {
        super();
        this.context = context;
    }

    /**
     * Null until the first show call creates it.
     */
    public Toast toast;
    public final int warningType = 1;
    public final int okType = 2;

    @Nullable
    public Context context;
}
