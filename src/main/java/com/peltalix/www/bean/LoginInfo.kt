package com.peltalix.www.bean

/** A remembered login of this device. */
class LoginInfo(var loginName: String = "", var serviceName: String = "")
