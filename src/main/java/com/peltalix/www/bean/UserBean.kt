package com.peltalix.www.bean

/** The logged-in user. */
class UserBean(var userId: String = "", var loginName: String? = null)
