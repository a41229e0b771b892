/*
 * Back handler, enabled from construction, that steps back in WebView history when canGoBack
 * returns true and otherwise calls closeActivity.
 */
package com.pritezo.aibuds

import androidx.activity.OnBackPressedCallback

/**
 * 系统返回键：页面可返回则 WebView 后退，否则关闭 Activity（由 WebviewActivity 注册）。
 */
class XmlyWebBackCallback(
    private val canGoBack: () -> Boolean,
    private val goBack: () -> Unit,
    private val closeActivity: () -> Unit,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (canGoBack()) {
            goBack()
        } else {
            closeActivity()
        }
    }
}
