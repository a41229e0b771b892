package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.galvozo.devicemanager.models.DevicePower
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.SingleEmitter
import timber.log.Timber
import java.util.concurrent.TimeoutException

/*
 * The callbacks of ABMateManager's requests. An answer's result is the device's status or value;
 * for a status, 0 is success. An error answer gives a null result, which fails like a timeout.
 */

private const val TAG = "AbMate#Callback"

/** Logs each answer and timeout under the callback's name. */
abstract class AbMateRequestCallback : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Timber.tag(TAG).d("%s result:%s", javaClass.simpleName, result)
        onAnswer(result)
    }

    override fun onTimeout(request: Request) {
        Timber.tag(TAG).w("%s timeout", javaClass.simpleName)
        onAnswer(null)
    }

    /** The answer's result, or null after an error answer or a timeout. */
    protected open fun onAnswer(result: Any?) {}
}

/** Hears whether the device took the request. */
open class StatusCallback(private val onResult: ((Boolean) -> Unit)?) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        onResult?.invoke(result == 0)
    }
}

/** Success when the device took the request, failure otherwise. */
open class SuccessCallback(private val onSuccess: (() -> Unit)?, private val onFail: (() -> Unit)?) :
    AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result == 0) onSuccess?.invoke() else onFail?.invoke()
    }
}

/** The value the device answered; failure when none came. */
open class ValueCallback(private val onSuccess: (Int) -> Unit, private val onFail: () -> Unit) :
    AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result is Int) onSuccess(result) else onFail()
    }
}

/** Whether the device took the request, once an answer came; failure when none came. */
open class AnsweredCallback(private val onSuccess: (Boolean) -> Unit, private val onFail: () -> Unit) :
    AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result == null) onFail() else onSuccess(result == 0)
    }
}

/** Completes when the device took the request. */
open class CompletableCallback(private val emitter: CompletableEmitter) : AbMateRequestCallback() {
    override fun onComplete(request: Request, result: Any?) {
        super.onComplete(request, result)
        if (result == 0) {
            emitter.onComplete()
        } else {
            emitter.tryOnError(
                WKOperationException(
                    WKOperationException.ERROR_UNKNOWN,
                    cause = IllegalStateException("${javaClass.simpleName} result:$result")
                )
            )
        }
    }

    override fun onTimeout(request: Request) {
        super.onTimeout(request)
        emitter.tryOnError(TimeoutException())
    }
}

/** The value the device answered. */
open class SingleCallback(private val emitter: SingleEmitter<Int>) : AbMateRequestCallback() {
    override fun onComplete(request: Request, result: Any?) {
        super.onComplete(request, result)
        if (result is Int) {
            emitter.onSuccess(result)
        } else {
            emitter.tryOnError(
                WKOperationException(
                    WKOperationException.ERROR_UNKNOWN,
                    cause = IllegalStateException("${javaClass.simpleName} result:$result")
                )
            )
        }
    }

    override fun onTimeout(request: Request) {
        super.onTimeout(request)
        emitter.tryOnError(TimeoutException())
    }
}

class WorkModeCallback(onResult: (Boolean) -> Unit) : StatusCallback(onResult)
class PresetEqCallback(onResult: (Boolean) -> Unit) : StatusCallback(onResult)
class LanguageCallback(onResult: (Boolean) -> Unit) : StatusCallback(onResult)
class GlassResolutionCallback(onResult: (Boolean) -> Unit) : StatusCallback(onResult)
class SwitchScreenCallback(onResult: (Boolean) -> Unit) : StatusCallback(onResult)
class SendWordContentCallback(onResult: (Boolean) -> Unit) : StatusCallback(onResult)

class KeyCallback(private val keyType: Int, onResult: (Boolean) -> Unit) : StatusCallback(onResult) {
    override fun onAnswer(result: Any?) {
        Timber.tag(TAG).d("key %d set:%s", keyType, result)
        super.onAnswer(result)
    }
}

/** Hears only that the device took the reset. */
class FactoryResetCallback(private val onSuccess: ((Boolean) -> Unit)?) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result == 0) onSuccess?.invoke(true)
    }
}

/** The device's answer to a teleprompter start or stop, null when none came. */
open class ControlWordCallback(private val onResult: (Int?) -> Unit) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        onResult(result as? Int)
    }
}

class ControlWordStartCallback(onResult: (Int?) -> Unit) : ControlWordCallback(onResult)
class ControlWordStopCallback(onResult: (Int?) -> Unit) : ControlWordCallback(onResult)

/** Success with status 0, failure with the device's code, or -1 when no answer came. */
class DeleteFileCallback(private val onSuccess: (Int) -> Unit, private val onFail: (Int) -> Unit) :
    AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result == 0) onSuccess(0) else onFail(result as? Int ?: -1)
    }
}

class GlassBrightnessCallback(onSuccess: () -> Unit, onFail: () -> Unit) : SuccessCallback(onSuccess, onFail)
class InEarDetectCallback(onSuccess: () -> Unit, onFail: () -> Unit) : SuccessCallback(onSuccess, onFail)
class LimitTimeCallback(onSuccess: () -> Unit, onFail: () -> Unit) : SuccessCallback(onSuccess, onFail)
class LimitTimeOtherCallback(onSuccess: () -> Unit, onFail: () -> Unit) : SuccessCallback(onSuccess, onFail)
class GlassVolumeCallback(onSuccess: () -> Unit, onFail: () -> Unit) : SuccessCallback(onSuccess, onFail)
class AiServiceAuthCallback(onSuccess: (() -> Unit)?, onFail: (() -> Unit)?) : SuccessCallback(onSuccess, onFail)
class AIRecordStateCallback(onSuccess: () -> Unit, onFail: () -> Unit) : SuccessCallback(onSuccess, onFail)

class TranslateCallback(onSuccess: (Int) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class TurnOffCameraCallback(onSuccess: (Int) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class TurnOnCameraCallback(onSuccess: (Int) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class StartVideoRecordingCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class StartAudioRecordingCallback(onSuccess: (Int) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class WifiConfigCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class FileManagerCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class FormatStorageCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class StartOtaCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class MediaFileCountCallback(onSuccess: (Int) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class GlassWorkStateCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class GlassTimeCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class WordSpeedCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)
class QueryWordSpeedCallback(onSuccess: (Int?) -> Unit, onFail: () -> Unit) : ValueCallback(onSuccess, onFail)

/** The streaming status as text once the device answered. */
class CameraStreamingCallback(private val onSuccess: (String) -> Unit, private val onFail: () -> Unit) :
    AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result is Int) onSuccess(result.toString()) else onFail()
    }
}

/** The power entry of the device's information answer; failure when none came. */
class PowerCallback(
    private val manager: DefaultDeviceCommManager,
    private val onSuccess: (DevicePower) -> Unit,
    private val onFail: () -> Unit,
) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        val power = (result as? Map<*, *>)?.get(DeviceInfoRequest.INFO_POWER) as? ByteArray
        if (power == null) onFail() else onSuccess(manager.power(power))
    }
}

/** Succeeds whenever the storage information came; it is kept by the comm manager. */
class StorageSpaceCallback(private val onSuccess: (Boolean) -> Unit, private val onFail: () -> Unit) :
    AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        if (result == null) onFail() else onSuccess(true)
    }
}

class CoprocessorVersionCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)
class BindSkCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)
class ReBindSkCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)
class UnBindSkCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)
class AppInfraredCodeCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)
class InfraredCodeStudyCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)
class AppRecordStateCallback(onSuccess: (Boolean) -> Unit, onFail: () -> Unit) : AnsweredCallback(onSuccess, onFail)

class FinderCallback(emitter: CompletableEmitter) : CompletableCallback(emitter)
class PullFileCallback(emitter: CompletableEmitter) : CompletableCallback(emitter)
class WifiConfigInternalCallback(emitter: CompletableEmitter) : CompletableCallback(emitter)
class StartOtaInternalCallback(emitter: CompletableEmitter) : CompletableCallback(emitter)
class TurnOffSubSystemCallback(emitter: CompletableEmitter) : CompletableCallback(emitter)
class MediaFileCountInternalCallback(emitter: SingleEmitter<Int>) : SingleCallback(emitter)
class ClearMediaFileCallback(emitter: SingleEmitter<Int>) : SingleCallback(emitter)

class DeleteMediaFileCallback(private val fileName: String, emitter: SingleEmitter<Int>) : SingleCallback(emitter) {
    override fun onAnswer(result: Any?) {
        Timber.tag(TAG).i("delete %s result:%s", fileName, result)
    }
}

/** Only logged: the device's state follows in its notifications. */
class RetryAuthCallback : AbMateRequestCallback()
class AIChatStateCallback : AbMateRequestCallback()
class EarphoneModeCallback : AbMateRequestCallback()
class SetVolumeCallback : AbMateRequestCallback()
class SetVolumeTypeCallback : AbMateRequestCallback()
class GetEqCallback : AbMateRequestCallback()
class ShutDownCallback : AbMateRequestCallback()
class SpeechRecognitionCallback : AbMateRequestCallback()

class ControlMusicCallback(private val action: Byte) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        Timber.tag(TAG).d("music action %d result:%s", action, result)
    }
}

/**
 * After the device took the text's length, sends the text: whole when it fits one packet, else in
 * packets of the given size.
 */
class SendWordCallback(
    private val word: String,
    private val maxPacketSize: Int,
    private val manager: ABMateManager,
    private val onResult: (Boolean) -> Unit,
) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        when {
            result != 0 -> onResult(false)
            word.toByteArray(Charsets.UTF_8).size + PACKET_OVERHEAD <= maxPacketSize ->
                manager.sendWordContent(word, onResult)
            else -> manager.sendWordContentInPackets(word, maxPacketSize, onResult)
        }
    }

    companion object {
        /** The bytes of a packet that are not text, as sendWordContentInPackets counts them. */
        const val PACKET_OVERHEAD = 12
    }
}

/** Sends the next packet once the device took this one; reports once all went or one failed. */
class SendWordPacketCallback(
    private val index: Int,
    private val chunks: List<String>,
    private val onResult: (Boolean) -> Unit,
    private val manager: ABMateManager,
) : AbMateRequestCallback() {
    override fun onAnswer(result: Any?) {
        when {
            result != 0 -> onResult(false)
            index + 1 < chunks.size -> manager.sendWordContentPacketAtIndex(chunks, index + 1, onResult)
            else -> onResult(true)
        }
    }
}
