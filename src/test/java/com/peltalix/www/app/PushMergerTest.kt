package com.peltalix.www.app

import com.peltalix.www.bean.TradePushBean
import org.junit.Assert.assertEquals
import org.junit.Test

/** The paging rule the trade-socket caches apply to list pushes. */
class PushMergerTest {
    @Test
    fun pagesOfOneSerialAppendAndAnyOtherPushStartsAfresh() {
        val merger = PushMerger()
        var list = merger.merge(listOf("old"), TradePushBean("7", false, listOf("a")))
        list = merger.merge(list, TradePushBean("7", true, listOf("b")))
        assertEquals(listOf("a", "b"), list)
        // the series ended with bLast, so the same serialNum again is a new series
        list = merger.merge(list, TradePushBean("7", false, listOf("c")))
        assertEquals(listOf("c"), list)
        list = merger.merge(list, TradePushBean("", false, listOf("d")))
        assertEquals(listOf("d"), list)
    }
}
