/*
 * Parses the timestamp string carried in the result and passes the parsed time to the fragment's
 * onTimestampTick. A null data field skips both steps.
 */
package com.peltalix.www.fragment

import com.peltalix.www.bean.HttpResult
import com.peltalix.www.utils.DateTimeUtils

import java.util.Locale

internal class UpdateTimeLambda(
    private val result: HttpResult<String>,
    private val fragment: KlineFragment
) {

    suspend operator fun invoke() {
        result.data?.let {
            // The string must match this fixed pattern, with milliseconds after the seconds
            // separated by a colon rather than a dot.
            val time = DateTimeUtils.parseTime(
                it,
                "yyyy-MM-dd HH:mm:ss:SSS",
                Locale.CHINA
            )
            fragment.onTimestampTick(time)
        }
    }
}
