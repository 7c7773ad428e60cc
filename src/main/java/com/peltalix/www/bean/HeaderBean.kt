package com.peltalix.www.bean

/** A market-list column header from the settings: shown when select, type picks the column value. */
class HeaderBean(var name: String? = null, var type: Int = 0, var select: Boolean = false)
