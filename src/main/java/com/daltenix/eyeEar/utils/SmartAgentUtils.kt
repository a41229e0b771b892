/*
 * Fixed agent presets, each wrapping one SmartAgentModel. Only the last three set vllm_code; the
 * first two leave it null.
 */
package com.daltenix.eyeEar.utils

enum class SmartAgentUtils(val agentModel: SmartAgentModel){
    STORYHELPER(SmartAgentModel("1014",null,"故事助手")),
    NEWSHELPER(SmartAgentModel("1015",null,"实事热点")),
    HEALTHHELPER(SmartAgentModel("1016","16","健身教练")),
    COOKERHELPER(SmartAgentModel("1017","15","厨师助手")),
    OUTFITHELPER(SmartAgentModel("1018","13","穿搭助手"))
}
