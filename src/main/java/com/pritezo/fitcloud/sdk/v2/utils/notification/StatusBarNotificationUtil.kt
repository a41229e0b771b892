/*
 * Pulls display text out of Android Notification extras and tickerText, either as one string or as
 * a Pair of title and content. The fixed parsers each follow their own order: EXTRA_TEXT_LINES,
 * then EXTRA_TEXT, then tickerText for the generic and WhatsApp paths, and tickerText with a title
 * check for the WeChat and QQ paths. parserNotification is the configurable path. Skip flags first
 * reject a notification that lacks a required field, then an array of priority codes is tried in
 * order until one gives non-empty text. Methods come in String and Pair forms, and the object
 * holds no state between calls.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.app.Notification
import android.os.Bundle
import com.pritezo.wearkit.base.utils.FlagUtil
import timber.log.Timber

object StatusBarNotificationUtil {

    /**
     * Priority codes are grouped by tens, and the group picks the text source: 0–9 tickerText,
     * 10–19 EXTRA_TEXT, 20–29 EXTRA_TEXT_LINES, 30 and above EXTRA_BIG_TEXT. A code above its
     * group's base, such as 11 or 31, also puts the title in front of the text.
     */
    const val PRIORITY_TICKER_TEXT = 0
    const val PRIORITY_TICKER_TEXT_ADD_TITLE = 1
    const val PRIORITY_EXTRA_TEXT = 10
    const val PRIORITY_EXTRA_TEXT_ADD_TITLE = 11
    const val PRIORITY_EXTRA_TEXT_LINES = 20
    const val PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE = 21
    /**
     * 22 adds the title only when EXTRA_TEXT_LINES has exactly one line, and 23 only when it has
     * more than one. Any other code in 21–29 always asks for the title.
     */
    const val PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_SINGLE_LINE = 22
    const val PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_MULTIPLE_LINE = 23
    const val PRIORITY_EXTRA_BIG_TEXT = 30
    const val PRIORITY_EXTRA_BIG_TEXT_ADD_TITLE = 31

    /**
     * These are bit masks and can be combined with OR. For example, SKIP_FLAG_EXTRA_TITLE or
     * SKIP_FLAG_TICKER_TEXT gives 9. Each set bit makes the parser return null when that field is
     * null or empty.
     */
    const val SKIP_FLAG_NONE = 0
    const val SKIP_FLAG_EXTRA_TITLE = 1 shl 0
    const val SKIP_FLAG_EXTRA_TEXT = 1 shl 1
    const val SKIP_FLAG_EXTRA_TEXT_LINES = 1 shl 2
    const val SKIP_FLAG_TICKER_TEXT = 1 shl 3

    /**
     * Any non-empty EXTRA_TEXT_LINES makes the result null. Otherwise the result is title and text
     * joined by one space, but only if both are non-empty.
     */
    fun parserGmail(notification: Notification): String? {
        val extras = notification.extras
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        if (lines != null && lines.isNotEmpty()) {
            return null
        }

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        return if (!title.isNullOrEmpty() && !text.isNullOrEmpty()) {
            "$title $text"
        } else null
    }

    /**
     * Applies the same text-lines and non-empty checks as parserGmail, but returns title and text
     * as separate strings.
     */
    fun parserGmailPair(notification: Notification): Pair<String?, String?>? {
        val extras = notification.extras
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        if (lines != null && lines.isNotEmpty()) {
            return null
        }

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        return if (!title.isNullOrEmpty() && !text.isNullOrEmpty()) {
            title.toString() to text.toString()
        } else null
    }

    /**
     * Content comes first from the last entry of EXTRA_TEXT_LINES, then from EXTRA_TEXT. The title
     * is put in front with ": " only once content exists, and tickerText is used when nothing else
     * gave text.
     */
    fun parserNormalTitleContent(notification: Notification): String? {
        var content: CharSequence? = null
        // extras is reached through a safe call, so a null Bundle skips straight to the tickerText
        // fallback.
        notification.extras?.also { extras ->
            val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            content = if (textLines != null && textLines.isNotEmpty())
                // The last line is taken, so with lines ["a", "b"] the content is "b".
                textLines[textLines.size - 1]
            else null
            if (content.isNullOrEmpty()) {
                content = extras.getCharSequence(Notification.EXTRA_TEXT)
            }
            if (!content.isNullOrEmpty()) {
                // The title is only checked for null here, not for emptiness, before it is put in
                // front.
                extras.getCharSequence(Notification.EXTRA_TITLE)?.also {
                    content = "$it: $content"
                }
            }
        }
        // The fallback runs only when content is still null or empty, so a found message always
        // wins over tickerText.
        var text: CharSequence? = content
        if (text.isNullOrEmpty()) {
            text = notification.tickerText
        }
        return text?.toString()
    }

    /**
     * The return inside the also lambda is a non-local return, so it leaves the whole method with
     * (title, content). Every path returns a Pair. It is (null, content) when there is no title,
     * and (null, tickerText) when no content was found.
     */
    fun parserNormalTitleContentPair(notification: Notification): Pair<String?, String?>? {
        var content: CharSequence? = null
        notification.extras?.also { extras ->
            val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            content = if (textLines != null && textLines.isNotEmpty())
                textLines[textLines.size - 1]
            else null
            if (content.isNullOrEmpty()) {
                content = extras.getCharSequence(Notification.EXTRA_TEXT)
            }
            if (!content.isNullOrEmpty()) {
                extras.getCharSequence(Notification.EXTRA_TITLE)?.also {
                    return it.toString() to content.toString()
                }
            }
        }
        return if (!content.isNullOrEmpty()) {
            null to content.toString()
        } else null to notification.tickerText?.toString()
    }

    /**
     * Works in two stages. First the skip-flag gates run, then the loop over priorities. For
     * example, with priorities [21, 11, 0], lines ["a", "b"], textLinesFirst false, title "Bob"
     * and a null spacer, the first code gives "b". It needs the title, so the result is "Bob:b"
     * and the loop stops there.
     */
    fun parserNotification(
        notification: Notification,
        skipFlags: Int,
        priorities: IntArray,
        textLinesFirst: Boolean,
        spacer: String?
    ): String? {
        val extras: Bundle = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val extraText = extras.getCharSequence(Notification.EXTRA_TEXT)
        val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)

        //判断是否跳过
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TITLE) && (title == null || title.isEmpty())
        ) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TEXT) && (extraText == null || extraText.isEmpty())
        ) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TEXT_LINES) && (textLines == null || textLines.isEmpty())
        ) {
            return null
        }
        // tickerText lives on the Notification itself rather than in extras, so it is read here
        // instead of next to the other fields above.
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_TICKER_TEXT)) {
            val tickerText = notification.tickerText
            if (tickerText == null || tickerText.isEmpty()) {
                return null
            }
        }

        //查找符合条件的文本
        var contentText: CharSequence? = null
        var needTitle = false
        // An empty priorities array skips the loop and returns null.
        for (prioritySetting in priorities) {
            //每十个优先级为一组选择文本来源,大于该组基准值时添加标题
            when {
                prioritySetting in PRIORITY_TICKER_TEXT until PRIORITY_EXTRA_TEXT -> {
                    contentText = notification.tickerText
                    needTitle = prioritySetting > PRIORITY_TICKER_TEXT
                }
                prioritySetting in PRIORITY_EXTRA_TEXT until PRIORITY_EXTRA_TEXT_LINES -> {
                    needTitle = prioritySetting > PRIORITY_EXTRA_TEXT
                    contentText = extraText
                }
                prioritySetting in PRIORITY_EXTRA_TEXT_LINES until PRIORITY_EXTRA_BIG_TEXT -> {
                    // When there are no text lines, contentText is not reassigned. It keeps the
                    // null or empty value from the earlier iterations, so the loop moves on.
                    if (textLines != null && textLines.isNotEmpty()) {
                        if (textLinesFirst) {
                            contentText = textLines[0]
                        } else {
                            contentText = textLines[textLines.size - 1]
                        }
                    }
                    needTitle = when (prioritySetting) {
                        //仅当EXTRA_TEXT_LINES中仅有一行时才添加标题
                        PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_SINGLE_LINE -> textLines != null && textLines.size == 1
                        //仅当EXTRA_TEXT_LINES中有多行时才添加标题
                        PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_MULTIPLE_LINE -> textLines != null && textLines.size > 1
                        else -> prioritySetting > PRIORITY_EXTRA_TEXT_LINES
                    }
                }
                // Only negative codes reach this branch, because every code from 0 to 29 matched
                // earlier. Such a code changes no text.
                prioritySetting < PRIORITY_EXTRA_BIG_TEXT -> {
                    needTitle = false
                }
                else -> {
                    // Unlike the other groups, a missing or empty EXTRA_BIG_TEXT ends the whole
                    // method with null. Codes after it in the array are not tried.
                    contentText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                    if (contentText == null || contentText.isEmpty()) {
                        return null
                    }
                    needTitle = prioritySetting > PRIORITY_EXTRA_BIG_TEXT
                }
            }
            // The title is added only when both the content and the title are non-empty. A null
            // spacer defaults to ":" with no space after it.
            if (needTitle == true && contentText != null && !contentText.isEmpty() && title != null && !title.isEmpty()) {
                contentText = "$title${spacer ?: ":"}$contentText"
            }
            // The first priority that gives non-empty text wins.
            if (!contentText.isNullOrEmpty()) {
                break
            }
        }
        return contentText?.toString()
    }

    /**
     * Runs the same skip-flag gates and the same priority search as parserNotification, with the
     * same early null on a missing EXTRA_BIG_TEXT.
     */
    fun parserNotificationPair(
        notification: Notification,
        skipFlags: Int,
        priorities: IntArray,
        textLinesFirst: Boolean,
        spacer: String?
    ): Pair<String?, String?>? {
        val extras: Bundle = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val extraText = extras.getCharSequence(Notification.EXTRA_TEXT)
        val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)

        //判断是否跳过
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TITLE) && (title == null || title.isEmpty())
        ) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TEXT) && (extraText == null || extraText.isEmpty())
        ) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TEXT_LINES) && (textLines == null || textLines.isEmpty())
        ) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_TICKER_TEXT)) {
            val tickerText = notification.tickerText
            if (tickerText == null || tickerText.isEmpty()) {
                return null
            }
        }

        //查找符合条件的文本
        var contentText: CharSequence? = null
        var needTitle = false
        for (prioritySetting in priorities) {
            //每十个优先级为一组选择文本来源,大于该组基准值时添加标题
            when {
                prioritySetting in PRIORITY_TICKER_TEXT until PRIORITY_EXTRA_TEXT -> {
                    contentText = notification.tickerText
                    needTitle = prioritySetting > PRIORITY_TICKER_TEXT
                }
                prioritySetting in PRIORITY_EXTRA_TEXT until PRIORITY_EXTRA_TEXT_LINES -> {
                    needTitle = prioritySetting > PRIORITY_EXTRA_TEXT
                    contentText = extraText
                }
                prioritySetting in PRIORITY_EXTRA_TEXT_LINES until PRIORITY_EXTRA_BIG_TEXT -> {
                    if (textLines != null && textLines.isNotEmpty()) {
                        if (textLinesFirst) {
                            contentText = textLines[0]
                        } else {
                            contentText = textLines[textLines.size - 1]
                        }
                    }
                    needTitle = when (prioritySetting) {
                        //仅当EXTRA_TEXT_LINES中仅有一行时才添加标题
                        PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_SINGLE_LINE -> textLines != null && textLines.size == 1
                        //仅当EXTRA_TEXT_LINES中有多行时才添加标题
                        PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_MULTIPLE_LINE -> textLines != null && textLines.size > 1
                        else -> prioritySetting > PRIORITY_EXTRA_TEXT_LINES
                    }
                }
                prioritySetting < PRIORITY_EXTRA_BIG_TEXT -> {
                    needTitle = false
                }
                else -> {
                    contentText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                    if (contentText == null || contentText.isEmpty()) {
                        return null
                    }
                    needTitle = prioritySetting > PRIORITY_EXTRA_BIG_TEXT
                }
            }
            if (needTitle == true && contentText != null && !contentText.isEmpty() && title != null && !title.isEmpty()) {
                // The title is joined the same way as in parserNotification: the spacer if given,
                // otherwise ":".
                contentText = "$title${spacer ?: ":"}$contentText"
            }
            if (!contentText.isNullOrEmpty()) {
                break
            }
        }
        return null
    }


    /**
     * Returns null when the notification has no category. The category "progress" is logged and
     * also gives null. After that, content is chosen as in parserNormalTitleContent, except that a
     * title equal to "WhatsApp" is not put in front.
     */
    fun parserWhatsApp(notification: Notification): String? {
        val category = notification.category ?: return null
        if (category == "progress") {
            Timber.tag("NLS").i("WhatsApp category is progress, return")
            return null
        }

        var content: CharSequence? = null
        notification.extras?.also { extras ->
            val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            content = if (textLines != null && textLines.isNotEmpty())
                textLines[textLines.size - 1]
            else null
            if (content.isNullOrEmpty()) {
                content = extras.getCharSequence(Notification.EXTRA_TEXT)
            }
            if (!content.isNullOrEmpty()) {
                extras.getCharSequence(Notification.EXTRA_TITLE)?.also {
                    // contentEquals compares characters whatever CharSequence type the title has,
                    // so a styled title still matches. The comparison is case-sensitive.
                    if (!"WhatsApp".contentEquals(it)) {
                        content = "$it: $content"
                    }
                }
            }
        }

        var text: CharSequence? = content
        if (text.isNullOrEmpty()) {
            text = notification.tickerText
        }
        return text?.toString()
    }

    /**
     * Uses the same category checks as parserWhatsApp. A title of exactly "WhatsApp" gives (null,
     * content) instead of using it as the title.
     */
    fun parserWhatsAppPair(notification: Notification): Pair<String?, String?>? {
        val category = notification.category ?: return null
        if (category == "progress") {
            Timber.tag("NLS").i("WhatsApp category is progress, return")
            return null
        }

        var content: CharSequence? = null
        notification.extras?.also { extras ->
            val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            content = if (textLines != null && textLines.isNotEmpty())
                textLines[textLines.size - 1]
            else null
            if (content.isNullOrEmpty()) {
                content = extras.getCharSequence(Notification.EXTRA_TEXT)
            }
            if (!content.isNullOrEmpty()) {
                extras.getCharSequence(Notification.EXTRA_TITLE)?.also {
                    if (!"WhatsApp".contentEquals(it)) {
                        return it.toString() to content.toString()
                    }
                }
            }
        }
        return if (!content.isNullOrEmpty()) {
            null to content.toString()
        } else null to notification.tickerText?.toString()
    }

    /**
     * Title and text must both be non-empty, yet the result is built from tickerText and
     * EXTRA_TEXT is used only as that gate. With title "Ann", a ticker "Ann: hi" is returned
     * unchanged, while a ticker "hi" becomes "Ann: hi". A null ticker gives null.
     */
    fun parserWeChat(notification: Notification): String? {
        val extras = notification.extras ?: return null

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)

        if (title.isNullOrEmpty() || text.isNullOrEmpty()) {
            return null
        }

        val content = notification.tickerText
        return if (content != null) {
            // Kotlin's CharSequence.contains is case-sensitive by default, so "ann: hi" does not
            // count as already holding the title "Ann".
            if (content.contains(title)) {
                content.toString()
            } else {
                "$title: $content"
            }
        } else null
    }

    /**
     * When the ticker already holds the title, the title slot is null, so the title does not
     * appear twice.
     */
    fun parserWeChatPair(notification: Notification): Pair<String?, String?>? {
        val extras = notification.extras ?: return null

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)

        if (title.isNullOrEmpty() || text.isNullOrEmpty()) {
            return null
        }

        val content = notification.tickerText
        return if (content != null) {
            if (content.contains(title)) {
                null to content.toString()
            } else {
                title.toString() to content.toString()
            }
        } else null
    }

    /**
     * Requires both title and text to be non-empty. A non-null tickerText is then returned as it
     * is, even when it is empty, and only a null ticker falls back to "title: text".
     */
    fun parserQQWeChat(notification: Notification): String? {
        val extras = notification.extras
        if (extras != null) {
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)
            Timber.tag("Fc#NLS").i("parserQQWeChat title = $title")
            Timber.tag("Fc#NLS").i("parserQQWeChat text = $text")
            if (!title.isNullOrEmpty() && !text.isNullOrEmpty()) {
                val content = notification.tickerText
                return if (content != null) {
                    content.toString()
                } else {
                    "$title: $text"
                }
            }
        }
        return null
    }

    /**
     * Unlike parserQQWeChat, an empty ticker counts as missing here. In that case the pair falls
     * back to (title, text); otherwise it is (null, ticker).
     */
    fun parserQQWeChatPair(notification: Notification): Pair<String?, String?>? {
        val extras = notification.extras
        if (extras != null) {
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)
            Timber.tag("Fc#NLS").i("parserQQWeChat title = $title")
            Timber.tag("Fc#NLS").i("parserQQWeChat text = $text")
            if (!title.isNullOrEmpty() && !text.isNullOrEmpty()) {
                val content = notification.tickerText
                return if (content != null && content.isNotEmpty()) {
                    null to content.toString()
                } else {
                    title.toString() to text.toString()
                }
            }
        }
        return null
    }

}
