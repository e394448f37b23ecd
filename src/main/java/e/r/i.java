package e.r;

import e.n.b.l;
import support.collections.g_2;
import support.collections.h;
import e.o.c_2;

/**
 * 按区间截取字符序列的子串
 */
public final class i extends h implements l<c_2, String> {
    /**
     * Holds the sequence that each invoke slices by the range it is given.
     */
    public i(CharSequence charSequence) {
        super(1);
        a = charSequence;
    }

    public final CharSequence a;

    @Override
    public String invoke(c_2 range) {
        g_2.e(range, "it");
        // Range bounds apply to the sequence captured at construction.
        return f_2.C(a, range);
    }
}
