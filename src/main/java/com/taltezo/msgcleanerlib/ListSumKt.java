package com.taltezo.msgcleanerlib;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ListSumKt{
    // Sums the long values the selector returns for the items of the list
    public static final long sumOfLongs(List list, Function1 selector)
    {
        long total = 0L;

        for (Object item : list) {
            total += ((Number)selector.invoke(item)).longValue();
        }

        return total;
    }
}
