package com.peltalix.www.bean

/** One quote tick of a contract: cd code, py price decimals, prices and volumes. */
class QuoteBean(
    var cd: String? = null,
    var mk: Any? = null,
    var py: Int = 0,
    var lp: Double = 0.0,
    var ap1: Double = 0.0,
    var as1: Double = 0.0,
    var bp1: Double = 0.0,
    var bs1: Double = 0.0,
    var cvl: Double = 0.0,
    var op: Double = 0.0,
    var hp: Double = 0.0,
    var lop: Double = 0.0,
    var pclp: Double = 0.0,
    var pslp: Double = 0.0,
    var tr: Double = 0.0,
    var ts: Double = 0.0,
    var lup: Double = 0.0,
    var ldp: Double = 0.0,
    var ls: Double = 0.0,
)
