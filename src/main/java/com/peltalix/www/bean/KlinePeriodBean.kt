package com.peltalix.www.bean

/** A K-line period: type 1 seconds, 2 minutes, 3 hours, 4 days, 5 weeks, 6 months; period = how many. */
class KlinePeriodBean(var name: String = "", var type: Int = 2, var period: Int = 1)
