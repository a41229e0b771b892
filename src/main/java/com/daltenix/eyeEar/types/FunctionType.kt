package com.daltenix.eyeEar.types

/** The kind of device; type is the value sent to the backend. */
enum class FunctionType(val type: String) {
    AI_EAR("1"),
    AI_EYE("2"),
    Ai("3"),
}
