/*
 * Describes one backend service: the nested App, Quote and Links classes group its trade URLs,
 * quote URLs and page links.
 */
package com.peltalix.www.bean

/** A selectable backend service from the settings ("real" or "simulate"). */
class ServiceItem(
    var type: String = "",
    var app: App = App(),
    var quote: Quote = Quote(),
    var links: Links = Links(),
    var log: Boolean = false,
) {
    /**
     * This is ServiceItem.App, not the application class of the same name.
     */
    class App(var name: String = "", var restful: String = "", var websocket: String = "")
    class Quote(var restful: String = "", var websocket: String = "")
    class Links(var register: String = "", var payment: String = "")
}
