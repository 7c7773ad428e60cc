package com.peltalix.www.bean

/** A chart indicator entry. */
class CommonIndexBean(var name: String = "")
