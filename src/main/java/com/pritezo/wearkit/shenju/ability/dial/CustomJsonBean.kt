package com.pritezo.wearkit.shenju.ability.dial

/**
 * The config.json of a custom dial: the dial's facts, the views that show the time and data
 * ("active", drawn in font_color) and the fixed pictures ("static", each in its view rectangle).
 */
class CustomJsonBean {
    var dial: Dial? = null
    var active: List<Active>? = null
    var static: List<Static>? = null

    class Dial {
        var name: String? = null
        var provider: String? = null
        var create: String? = null
        var lastupdate: String? = null
        var width: IntArray? = null
        var height: IntArray? = null
        var uuid: String? = null
    }

    class Active {
        var type: String? = null
        var view: IntArray? = null
        var font_color: IntArray? = null
    }

    class Static {
        var image: String? = null
        var view: IntArray? = null
    }
}
