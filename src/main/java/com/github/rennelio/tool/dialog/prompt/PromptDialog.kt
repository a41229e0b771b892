package com.github.rennelio.tool.dialog.prompt

import android.content.Context
import androidx.annotation.StyleRes
import androidx.fragment.app.FragmentManager

/**
 * 提示对话框的持有者：记住对话框所需的 Context、FragmentManager、tag 与主题
 */
class PromptDialogHolder(
    val context: Context,
    val fragmentManager: FragmentManager,
    val tag: String?,
    @StyleRes val theme: Int = 0,
)
