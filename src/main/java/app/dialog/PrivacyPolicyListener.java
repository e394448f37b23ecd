/*
 * Opens the address stored in the m_pp_addr string resource with an ACTION_VIEW intent, using the
 * context of the given DialogHelper.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import mfu.loner.happyevents.R;

public final class PrivacyPolicyListener implements View.OnClickListener
{
    public final DialogHelper holder;

    @Override
    public final void onClick( View it)
    {
        Uri uri;

        uri =  Uri.parse(holder.context.getResources().getString( R.string.m_pp_addr));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Throws ActivityNotFoundException if no installed app can handle the URI.
        holder.context.startActivity( intent);
    }

    public PrivacyPolicyListener( DialogHelper holder)
    {
        super();
        this.holder = holder;
    }
}
