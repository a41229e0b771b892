package com.daltenix.eyeEar.data

/**
 * Card types are plain string constants, matching the String type field on CardItem.
 */
object CardType {
    const val NAVIGATION = "navigation"   // P0: 导航引导
    const val WEATHER = "weather"         // P0: 天气状况
    const val LOCATION = "location"       // P0: 当前位置
    const val POI_SEARCH = "poi_search"   // P0: 附近地点搜索
    const val SCENIC_INTRO = "scenic_intro" // P0: 景点讲解
    const val MUSIC = "music"             // P0: 音乐
    const val STOCK = "stock"              // P0: 股票行情

    /**
     * This list is not in declaration order; code that iterates it sees weather first.
     */
    val P0_CAPABILITIES = listOf(WEATHER, LOCATION, SCENIC_INTRO, POI_SEARCH, NAVIGATION, MUSIC, STOCK)
}
