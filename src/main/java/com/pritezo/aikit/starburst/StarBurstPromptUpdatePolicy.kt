/*
 * True only when prompt-only updates are allowed, previous params exist, the channel and MAC are
 * unchanged, and the custom prompt differs. Identical params therefore return false.
 */
package com.pritezo.aikit.starburst

import com.pritezo.aikit.AiKit

internal fun canApplyStarBurstPromptOnlyUpdate(
    previous: AiKit.InitParams?,
    next: AiKit.InitParams,
    canUpdateWithoutFullInit: Boolean
): Boolean {
    return canUpdateWithoutFullInit && previous != null &&
        previous.channel == next.channel &&
        previous.macAddress == next.macAddress &&
        previous.customPrompt != next.customPrompt
}
