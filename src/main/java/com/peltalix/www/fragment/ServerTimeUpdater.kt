/*
 * Parses the time string carried by a result into the fragment's serverTime.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.DateTimeUtils
import java.util.Locale

internal suspend fun ServerTimeUpdater(result: HttpResult<String>, fragment: HoldingFragment) {
    // Null data leaves serverTime untouched; the text must match the pattern, which puts
    // milliseconds after a colon.
    result.data?.let { time ->
        fragment.serverTime = DateTimeUtils.parse(time, "yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA)
    }
}
