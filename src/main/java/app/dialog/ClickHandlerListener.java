/*
 * Wraps a click listener for a dialog button: a click runs the wrapped listener, optionally posts
 * a message to a handler, and then dismisses the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public final class ClickHandlerListener implements View.OnClickListener
{
    public final View.OnClickListener listener;
    public final Handler handler;
    public final AlertDialog dialog;

    public ClickHandlerListener( View.OnClickListener listener, Handler handler, AlertDialog dialog)
    {
        super();
        this.listener = listener;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public final void onClick( View view)
    {
        listener.onClick( view);
        // The handler is optional; with null no message is sent, and the dialog still closes.
        if (handler != null)
        {
            Message message = new Message();
            // The receiving handler sees what == 1; sendMessage only queues it, so it is processed
            // on the handler's looper and not inside this call.
            message.what = 1;
            handler.sendMessage( message);
        }

        dialog.dismiss();
    }
}
