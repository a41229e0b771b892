/*
 * Device function kinds; KeyResult stores one as its ordinal, AI being 0.
 */
package com.daltenix.ctc.base

enum class FunctionType {
    AI,
    TRANSLATE,
}
