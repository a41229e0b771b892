package com.pritezo.aibuds

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.req.VcSpeaker
import com.pritezo.aibuds.model.UserInfo
import java.io.File
import java.util.Locale
import timber.log.Timber

object Utils {
    private const val KEY_USER_INFO = "flutter.userInfo"
    private const val KEY_CONTINUOUS_CHAT = "flutter.continuousChatStatus"
    private const val KEY_BREAK_VOICE = "flutter.breakVoiceStatus"

    val gson = Gson()

    /** The voices of the StarBurst cloud, fetched once per connection. */
    @Volatile
    private var vcSpeakerList: List<VcSpeaker>? = null

    /** The language of the AI chat, as the Flutter side chose it (see [AiChatLanguageSelector]). */
    val chatLanguage: String
        get() = AiChatLanguageSelector.selectChatLanguage(
            SharedPreferenceManager.getString(AiChatLanguageSelector.CURRENT_FLUTTER_KEY),
            SharedPreferenceManager.getString(AiChatLanguageSelector.LEGACY_FLUTTER_KEY),
            Locale.getDefault(),
        )

    val continuousChatStatus: Boolean
        get() = SharedPreferenceManager.getBoolean(KEY_CONTINUOUS_CHAT, false)

    val breakVoiceStatus: Boolean
        get() = SharedPreferenceManager.getBoolean(KEY_BREAK_VOICE, false)

    /** The signed-in user's id, "" when no one is signed in. */
    fun getUserId(): String {
        val json = SharedPreferenceManager.getString(KEY_USER_INFO) ?: return ""
        return runCatching { gson.fromJson(json, UserInfo::class.java)?.user_id }.getOrNull().orEmpty()
    }

    fun showToast(context: Context, message: String?) {
        if (message.isNullOrEmpty()) return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    /** The glasses' battery percent, 0 while it is unknown. */
    fun getCurrentPower(): Int {
        val power = MyApplication.abMateManager?.repository?.devicePower?.value ?: return 0
        return maxOf(power.leftPower, power.rightPower)
    }

    /** Hands the APK to the system installer through the app's file provider. */
    fun installApk(context: Context, filePath: String) {
        val file = File(filePath)
        require(file.isFile) { "no such file: $filePath" }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    /**
     * Makes the voice voiceId the agent's voice in the StarBurst chat; the callback tells whether
     * the cloud knows that voice.
     */
    fun setAgentVoice(agentId: String, voiceId: String, startupId: String?, callback: (Boolean) -> Unit) {
        val apply = { speakers: List<VcSpeaker> ->
            val speaker = speakers.firstOrNull { it.id == voiceId }
            Timber.tag("AIChatStartup").i(
                "startupId=${startupId ?: "untracked"} stage=set_agent_voice agentId=$agentId voiceId=$voiceId found=${speaker != null}"
            )
            if (speaker != null) {
                StarBurstSdk.getInstance().clientApi.multiModalChatManager.setVcSpeaker(speaker)
            }
            callback(speaker != null)
        }
        val cached = vcSpeakerList
        if (cached != null) {
            apply(cached)
            return
        }
        StarBurstSdk.getInstance().clientApi.getVcSpeakerList { speakers ->
            val list = speakers.orEmpty()
            if (list.isNotEmpty()) vcSpeakerList = list
            apply(list)
        }
    }

    fun clearVcSpeakerListCache() {
        vcSpeakerList = null
    }
}
