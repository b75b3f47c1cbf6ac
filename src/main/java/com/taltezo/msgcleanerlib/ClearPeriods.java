/*
 * Maps the integer clear period codes kept in storePeriod to file filters and display labels.
 * Codes 0 to 3, 6 and 7 select by age, 4 and 5 by size. periodValues fixes the order shown to the
 * user, which is not numeric, so the two size options come after all the age options.
 */
package com.taltezo.msgcleanerlib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ClearPeriods {
    public static final ClearPeriods INSTANCE = new ClearPeriods();
    /**
     * Code to string resource id; the order of entries has no effect, since display order comes
     * from periodValues.
     */
    private static final Map<Integer, Integer> periodLabelIds = MapsKt.mapOf(
            TuplesKt.to(0, R.string.clear_type_not_store),
            TuplesKt.to(1, R.string.clear_type_1_week),
            TuplesKt.to(2, R.string.clear_type_1_month),
            TuplesKt.to(3, R.string.clear_type_3_month),
            TuplesKt.to(6, R.string.clear_type_6_month),
            TuplesKt.to(7, R.string.clear_type_1_year),
            TuplesKt.to(4, R.string.clear_type_100Kb),
            TuplesKt.to(5, R.string.clear_type_1Mb)
    );

    /**
     * Display order for getLabels: 0, 1, 2, 3, 6, 7, 4, 5, that is not storing, one week, one,
     * three and six months, one year, then the two size thresholds.
     */
    private static List<Integer> periodValues = CollectionsKt.listOf(0, 1, 2, 3, 6, 7, 4, 5);

    private ClearPeriods() {
    }

    /**
     * Unknown codes get NeverFilter, so a bad stored value selects no file, while getLabel shows
     * the one-month label for the same value.
     */
    public final CleanFilter getFilter(int period) {
        switch (period) {
            case 0:
                // Code 0 matches every file regardless of its age or size.
                return new CleanFilter.AlwaysFilter();
            case 1:
                return new CleanFilter.DateFilter(Calendar.DAY_OF_MONTH, -7);
            case 2:
                return new CleanFilter.DateFilter(Calendar.MONTH, -1);
            case 3:
                return new CleanFilter.DateFilter(Calendar.MONTH, -3);
            case 4:
                // Thresholds share the unit of FileInfo.getSize(): 102400 for code 4 and 1048576
                // for code 5.
                return new CleanFilter.SizeFilter(100 * 1024);
            case 5:
                return new CleanFilter.SizeFilter(1024 * 1024);
            case 6:
                return new CleanFilter.DateFilter(Calendar.MONTH, -6);
            case 7:
                return new CleanFilter.DateFilter(Calendar.YEAR, -1);
            default:
                return new CleanFilter.NeverFilter();
        }
    }

    public final String getLabel(Context context, int period) {
        // Unknown periods fall back to the default period's label
        return periodLabelIds.containsKey(period) ?
            context.getString(periodLabelIds.get(period) == null ? 0 : periodLabelIds.get(period)) :
            context.getString(Integer.valueOf(periodLabelIds.get(Integer.valueOf(2)) == null ? 0 : periodLabelIds.get(Integer.valueOf(2))));
    }

    public final List<Pair<Integer, String>> getLabels(final Context context) {
        final Iterable<Integer> periods = ClearPeriods.INSTANCE.periodValues;
        final Collection<Pair<Integer, String>> result = new ArrayList<Pair<Integer, String>>(CollectionsKt.collectionSizeOrDefault(periods, 10));
        for (final Integer value : periods) {
            result.add(new Pair<Integer, String>(value, context.getString(periodLabelIds.get(value) == null ? 0 : periodLabelIds.get(value))));
        }
        return (List<Pair<Integer, String>>) result;
    }
}
