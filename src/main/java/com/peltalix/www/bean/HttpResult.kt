package com.peltalix.www.bean

/** A REST reply: errorCode / retCode 0 on success, else the error; data is the payload. */
class HttpResult<out T>(
    val errorCode: Int = 0,
    val retCode: Int = 0,
    val message: String? = null,
    val data: T? = null,
)
