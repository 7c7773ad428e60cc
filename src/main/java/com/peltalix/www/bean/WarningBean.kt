package com.peltalix.www.bean

/** A price / gain warning of a contract; 0.0 marks a threshold unset. */
class WarningBean(
    var warnId: String = "",
    var contractCode: String = "",
    var state: Int = 0,
    var warningUpPrice: Double = 0.0,
    var warningDownPrice: Double = 0.0,
    var warningUpGain: Double = 0.0,
    var warningDownGain: Double = 0.0,
)
