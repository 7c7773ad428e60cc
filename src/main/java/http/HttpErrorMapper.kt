/*
 * Maps a thrown request error to an error HttpResult. The companion keeps one shared mapper, and
 * toHttpResult returns the same result typed for the caller.
 */
package http

import android.content.Context
import com.google.gson.JsonParseException
import com.peltalix.www.R
import com.peltalix.www.bean.HttpResult
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Turns a thrown request error into an error HttpResult: -1 not signed in, 400 bad request, 500 server fault,
 * 504 gateway timeout, 4000 no network, 4001 time-out, 4002 other IO error.
 */
class HttpErrorMapper {
    /** A reply with a non-2xx HTTP status. */
    class HttpException(val code: Int, message: String?) : IOException(message)

    fun map(context: Context?, e: Throwable): HttpResult<Nothing> {
        /**
         * Order matters: HttpException, ConnectException, UnknownHostException and
         * SocketTimeoutException are all IOExceptions, so they must be matched before the general
         * IOException branch.
         */
        val code = when (e) {
            is HttpException -> when (e.code) {
                // 401 and 403 are matched before the 400..499 range, so 401 gives -1 while 404
                // gives 400; 502 falls through to 500.
                401, 403 -> -1
                504 -> 504
                in 400..499 -> 400
                else -> 500
            }
            is ConnectException, is UnknownHostException -> 4000
            is SocketTimeoutException -> 4001
            is IOException -> 4002
            is JsonParseException -> 500
            else -> 400
        }
        /**
         * Only the no-network case gets the localized tip, and only when a context is given;
         * otherwise the exception's own message is kept.
         */
        val message = if (code == 4000) context?.getString(R.string.un_network_tips) ?: e.message else e.message
        return HttpResult(code, code, message)
    }

    companion object {
        private val instance = HttpErrorMapper()
        fun map(context: Context?, e: Throwable) = instance.map(context, e)
        fun <T> toHttpResult(context: Context, e: Throwable): HttpResult<T> = instance.map(context, e)
    }
}
