package mfu.loner.happyevents.net.bean;

import org.jetbrains.annotations.NotNull;

/**
 * The version server's answer, parsed by Gson: code 200 carries the newest version in desc, any
 * other code a reason.
 */
public final class SimpleNetResult {

    public int code;

    @NotNull
    public String desc = "";
}
