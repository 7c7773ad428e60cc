package com.peltalix.www.bean

/** The account funds pushed on the trade socket (2001). */
class Trade2001Bean(var dynamicEquity: String = "", var availableFund: String = "", var riskDegree: String = "")
