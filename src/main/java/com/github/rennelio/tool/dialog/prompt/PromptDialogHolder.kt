/*
 * Builds a PromptDialogHolder lazily on first access, from a Fragment with its child fragment
 * manager or from an activity with its support fragment manager.
 */
package com.github.rennelio.tool.dialog.prompt

import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * 为 Fragment 懒加载创建 [PromptDialogHolder]
 */
public fun Fragment.prompt(
    tag: String? = null,
    @StyleRes theme: Int = 0
): Lazy<PromptDialogHolder> {
    // NONE skips locking, so the delegate must be read on one thread only.
    return lazy(LazyThreadSafetyMode.NONE) {
        val actualTag = if (tag.isNullOrEmpty()) this@prompt::class.simpleName else tag
        // requireContext throws if the fragment is not attached, so the first read must come after
        // attach; a null or empty tag falls back to the class's simple name.
        PromptDialogHolder(requireContext(), childFragmentManager, actualTag, theme = theme)
    }
}

/**
 * 为 FragmentActivity 懒加载创建 [PromptDialogHolder]
 */
public fun FragmentActivity.prompt(
    tag: String? = null,
    @StyleRes theme: Int = 0
): Lazy<PromptDialogHolder> {
    return lazy(LazyThreadSafetyMode.NONE) {
        val actualTag = if (tag.isNullOrEmpty()) this@prompt::class.simpleName else tag
        PromptDialogHolder(this@prompt, supportFragmentManager, actualTag, theme = theme)
    }
}
