package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.DateTimeUtils
import java.util.Locale

internal suspend fun ServerTimeUpdater(rs: HttpResult<String>, self: HoldingFragment) {
    // Null data leaves serverTime unchanged. The pattern expects a colon before the milliseconds.
    rs.data?.let { time ->
        self.serverTime = DateTimeUtils.parse(time, "yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA)
    }
}
