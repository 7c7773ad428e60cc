package com.peltalix.www.bean

/** A page of rows; the server puts them in dataList or result. */
class PageListBean<T>(var dataList: List<T>? = null, var result: List<T>? = null)
