// Stand-in for the chart library's R class (com.github.chart, not served): its dimen.L maps onto our own dimen.
package com.github.chart;

public final class R {
    public static final class dimen {
        public static final int L = com.peltalix.www.R.dimen.L;
    }
}
