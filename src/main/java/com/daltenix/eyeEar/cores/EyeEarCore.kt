/*
 * Exposes one shared instance that passes settings toggles to AppConfig and runs device
 * initialization. init clears the held config and saves a provisional key result built from the
 * request. It then prepares networking, authorizes the account and asks the server for a session,
 * where a null response or a non-zero code ends in failure. On success the encoded payload is
 * decoded, loaded into MluoConfigHolder and parsed as KeyResult. The overseas key and area are
 * taken from that payload or from a report request, and the merged record is saved before success
 * runs and phone registration is attempted.
 */
package com.daltenix.eyeEar.cores

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.OverseasConfigModel
import com.daltenix.eyeEar.data.WrapResult
import com.daltenix.eyeEar.helpers.HoinetHelper
import com.daltenix.eyeEar.helpers.NetHelper
import com.daltenix.eyeEar.helpers.mluo.MluoConfigHolder
import com.daltenix.eyeEar.utils.decode
import com.daltenix.eyeEar.utils.log
import com.daltenix.eyeEar.utils.logNet
import com.blankj.utilcode.util.GsonUtils
import java.util.Locale

class EyeEarCore private constructor() {

    companion object {

        /**
         * Construction waits until the first get(), and because the constructor is private,
         * InstanceHolder is the only place an instance is created.
         */
        private val instance: EyeEarCore by lazy { InstanceHolder.instance }

        fun get(): EyeEarCore = instance
    }

    fun setEnabled(enabled: Boolean) = AppConfig.get().setEnabled(enabled)

    fun setMuted(enabled: Boolean) = AppConfig.get().setMuted(enabled)

    /** Logcat lines of the SDK (the informational ones). */
    fun setLogCatEnabled(enabled: Boolean) = setMuted(enabled)

    fun setNeedSavePcmFile(inputEnable: Boolean, outputEnable: Boolean) =
        AppConfig.get().setNeedSavePcmFile(inputEnable, outputEnable)

    fun setFlags(obdServer: Boolean, filePath: Boolean) {
        AppConfig.get().setFlags(obdServer, filePath)
    }

    suspend fun init(info: InitBody, account: String, success: (Int) -> Unit, failure: (String) -> Unit) {
        try {
            val json = GsonUtils.toJson(info)
            "start init: $json".log()
            // Cleared first so that an init which fails later keeps no config loaded by an earlier
            // run.
            MluoConfigHolder.get().clear()
            val keyResult = KeyResult(mac = info.mac, channel = info.channel, type = info.type)
            // This provisional record is what getKeyResult returns below, so the final record's
            // mac and channel come from this request's values.
            AppConfig.get().saveKeyResult(keyResult)
            NetHelper.get().initRetrofit()

            val authHelper = HoinetHelper.get()
            authHelper.authorizeUser(account, info.channel)

            //获取key
            val reqJson = GsonUtils.toJson(info)
            "queryDevice request: $reqJson".logNet()
            val wrapResult = NetHelper.get().initSession(info)
            val previousKeyResult = AppConfig.get().getKeyResult()
            "queryDevice response: code=${wrapResult?.code} message=${wrapResult?.message} dataLen=${wrapResult?.data?.length ?: 0}".logNet()
            if (wrapResult == null) {
                "queryDevice response is null".logNet()
                failure("初始化失败: queryDevice 返回空")
                return
            }
            // Converting to JSON and back turns whatever initSession returns into a WrapResult
            // with code, message and data.
            val wrapJson = GsonUtils.toJson(wrapResult)
            val wrapResultEntity = GsonUtils.fromJson(wrapJson, WrapResult::class.java)
            // Any code other than 0 fails; the server message is passed on, or the whole response
            // JSON when the message is null or empty.
            if (wrapResultEntity.code != 0) {
                "queryDevice failed: $wrapJson".logNet()
                val msg = wrapResultEntity.message ?: ""
                if (msg.isEmpty()) {
                    failure("初始化失败, $wrapJson")
                } else {
                    failure(msg)
                }
                return
            }

            val encodedData = wrapResultEntity.data
            // A null data field is decoded as an empty string; an empty decoded result goes to the
            // decode-failure branch at the end.
            val result = decode(encodedData ?: "")
            "queryDevice decoded: len=${result.length}".logNet()
            if (result.isNotEmpty()) {
                MluoConfigHolder.get().loadFromJson(result)
                val keyResult = GsonUtils.fromJson(result, KeyResult::class.java)
                "queryDevice keyResult: deviceId=${keyResult.deviceId} mac=${keyResult.mac} channel=${keyResult.channel} appId=${keyResult.tencentVoiceAppId} userId=${keyResult.tencentVoiceUserId}".logNet()
                // When both Azure fields are in the payload, they become overseasConfig directly.
                // Otherwise a report carrying overSeaAk, deviceId and the device language supplies
                // them, and a null reply or rows saves both as empty strings.
                if (!keyResult.azureApiKey.isNullOrEmpty() && !keyResult.azureArea.isNullOrEmpty()) {
                    // The copy keeps the server fields but takes deviceMac and type from the
                    // request, and mac and channel from the record saved earlier.
                    val localKeyResult = keyResult.copy(
                        deviceMac = info.mac,
                        mac = previousKeyResult.mac,
                        channel = previousKeyResult.channel,
                        type = info.type,
                        overseasConfig = OverseasConfigModel(
                            ak = keyResult.azureApiKey.orEmpty(),
                            sn = keyResult.azureArea.orEmpty()
                        )
                    )
                    AppConfig.get().saveKeyResult(localKeyResult)
                } else {
                    // 获取 Azure apiKey 以及地域
                    val map = mapOf(
                        "ak" to keyResult.overSeaAk,
                        "sn" to keyResult.deviceId,
                        "language" to Locale.getDefault().language
                    )
                    val result = NetHelper.get().sendReport(map)
                    val area = result?.rows?.area
                    "area = $area".log()
                    val localKeyResult = keyResult.copy(
                        deviceMac = info.mac,
                        mac = previousKeyResult.mac,
                        channel = previousKeyResult.channel,
                        type = info.type,
                        overseasConfig = OverseasConfigModel(
                            ak = result?.rows?.azureApiKey.orEmpty(),
                            sn = area.orEmpty()
                        )
                    )
                    AppConfig.get().saveKeyResult(localKeyResult)
                }
                // 回调 oversea 字段标识
                success(keyResult.oversea)

                // 授权成功后注册
                "授权成功".log()
                try {
                    HoinetHelper.get().registerByPhone(info.mac)
                } catch (e: Exception) {
                    "注册失败".log()
                    e.printStackTrace()
                    e.stackTraceToString().log()
                }
            } else {
                failure("解码失败")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Falls back from message to localized message to the class simple name; the fixed
            // text is used only when that name is empty, as for an anonymous class.
            val msg = e.message ?: e.localizedMessage ?: e.javaClass.simpleName.ifEmpty { "未知异常" }
            failure("初始化失败: $msg")
        }
    }

    /**
     * Its instance is created when the holder object is first initialized, which happens through
     * the lazy property above.
     */
    object InstanceHolder {
        val instance = EyeEarCore()
    }
}
