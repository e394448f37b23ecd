/*
 * Holds a single mutable Context reference that callers can read or replace.
 */
package app.dialog;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public final class ContextHolder
{
    @NotNull
    public Context context;

    public ContextHolder( @NotNull Context context)
    {
        super();
        this.context = context;
    }
}
