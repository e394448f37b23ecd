package e.r;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

/**
 * 按区间截取字符序列的子串
 */
public final class i extends Lambda<String> implements Function1<IntRange, String> {
    /**
     * Holds the sequence that each invoke slices by the range it is given.
     */
    public i(CharSequence charSequence) {
        super(1);
        a = charSequence;
    }

    public final CharSequence a;

    @Override
    public String invoke(IntRange range) {
        Intrinsics.checkNotNullParameter(range, "it");
        // Range bounds apply to the sequence captured at construction.
        return StringsKt.substring(a, range);
    }
}
