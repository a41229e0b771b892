/*
 * Routes traffic for a connected device around a DefaultDeviceCommManager that this class creates
 * and owns. onReceiveData feeds raw bytes to a PacketParser and sends each resulting packet one of
 * three ways: AI packets go out through starBurstSubject with their framing trimmed, pay-auth
 * packets go to PayCertificationApi, and every other packet goes to the comm manager's handleData.
 * onConnect resets the parser and starts a main-thread poll that waits for the glass authorization
 * info before it starts pay certification. onDisconnect resets the parser and cancels that poll.
 * Nearly all other members hand back the comm manager's LiveData, subjects and observables
 * unchanged.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Pair
import androidx.lifecycle.LiveData
import com.android.mltcode.paycertification.call.VerificationListener
import com.android.mltcode.paycertificationapi.PayCertificationApi
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.request.WeChatPayCertificationRequest
import com.galvozo.devicemanager.models.AIPicPackage
import com.galvozo.devicemanager.models.BassEngineRange
import com.galvozo.devicemanager.models.CameraOtaStateMode
import com.galvozo.devicemanager.models.DeviceCapacities
import com.galvozo.devicemanager.models.DevicePower
import com.galvozo.devicemanager.models.GlassVolume
import com.galvozo.devicemanager.models.LeAudioBisItem
import com.galvozo.devicemanager.models.Multipoint
import com.galvozo.devicemanager.models.PicUnderStandModel
import com.galvozo.devicemanager.models.RemoteEqSetting
import com.galvozo.devicemanager.models.SpaceInfoMode
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Arrays
import java.util.Date
import timber.log.Timber

class ABMateDeviceRepository(val context: Context) : DeviceCommManager.DeviceResponseErrorHandler {

    /**
     * The single comm manager instance that every accessor below reads from and that receives
     * every packet that is not AI or pay-auth.
     */
    private val mDeviceCommManager = DefaultDeviceCommManager()
    /**
     * A PublishSubject does not replay, so subscribers get only the AI payloads emitted after they
     * subscribe.
     */
    private val starBurstSubject: PublishSubject<ByteArray> = PublishSubject.create()
    private val artilleryPaySubject: PublishSubject<ByteArray> = PublishSubject.create()

    /**
     * The parser keeps state between onReceiveData calls, so it is reset on both connect and
     * disconnect so that each link starts fresh.
     */
    private val packetParser = PacketParser()
    var openRecognitionMode = true
    /**
     * Set to false at the start of every poll run and on any certification failure. Set to true
     * when the authorization value is 2 or more, or when the certification callback reports
     * success.
     */
    var offlineSpeechState = false
    /**
     * Set from outside this class. While it is null, the certification callbacks change only
     * offlineSpeechState and never the recognition mode.
     */
    var abMateManager: ABMateManager? = null

    /**
     * mHandler, mRunnable and payAuthRetryTimes together make up the authorization poll's state.
     * startPayAuthDelay creates them and cancelPayAuthDelay clears them.
     */
    private var mHandler: Handler? = null

    private var mRunnable: Runnable? = null
    private var payAuthRetryTimes: Int = 0

    fun setAIChatState(state: Int) {
        mDeviceCommManager.setAIChatState(state)
    }

    fun postAIChatState(state: Int) {
        mDeviceCommManager.postAIChatState(state)
    }

    fun setGlassPicPath(requestId: String, path: String) {
        mDeviceCommManager.setGlassPicPath(requestId, path)
    }


    val deviceCommManager: DefaultDeviceCommManager get() {
        return mDeviceCommManager
    }

    /**
     * hide() stops callers from casting back to the subject and emitting into it. observeOn moves
     * subscriber work onto the computation scheduler, off the thread that calls onReceiveData.
     */
    fun receiveStarBurstData(): Observable<ByteArray> {
        return starBurstSubject.hide().observeOn(Schedulers.computation())
    }

    fun receiveArtilleryPayData(): Observable<ByteArray> {
        return artilleryPaySubject.hide().observeOn(Schedulers.computation())
    }

    /**
     * The parser is reset before the poll is scheduled, so packets from the new link are never
     * parsed with leftover state.
     */
    fun onConnect(deviceName: String) {
        packetParser.reset()
        startPayAuthDelay(deviceName)

    }


    /**
     * Each run executes on the main looper one second after it is posted. A null authorization
     * value reposts the run and counts one retry. A value of 2 or more ends the poll. Any other
     * value starts certification once and does not repost.
     */
    private fun startPayAuthDelay(deviceName: String) {
        mHandler = Handler(Looper.getMainLooper())

        mRunnable = Runnable {
            offlineSpeechState = false
            val supportDetection = mDeviceCommManager.getGlassAuthorizationInfo().value

            // Trace with the value still null: runs with a count of 0, 1, 2 and 3 each repost, and
            // the count reaches 4. The fifth run sees 4 > 3 and stops, so the poll lasts about
            // five seconds at most.
            if (payAuthRetryTimes > 3) {
                cancelPayAuthDelay()
                return@Runnable
            }

            if (supportDetection == null) {
                //如果授权信息为空，则表明当前设备未收到眼镜回复过来的信息，则继续添加任务去获取结果
                mHandler?.postDelayed(mRunnable!!, 1000L)
                payAuthRetryTimes++
                return@Runnable
            }
            // A value of 2 or more skips certification completely and turns offline speech on
            // straight away.
            if (supportDetection >= 2) {
                offlineSpeechState = true
                cancelPayAuthDelay()
                return@Runnable
            }

            //开始微信初始化
            PayCertificationApi.init(context, deviceName) { byteArray ->
                Timber.tag(TAG).i("离线语音认证初始化成功！")

                Timber.tag(TAG)
                    .i("writeData ,deviceName=" + deviceName + ", byteArray = " + Arrays.toString(byteArray) + " ")
                // The init callback receives bytes from the library and writes them to the glasses
                // as a WeChatPayCertificationRequest. The device's reply comes back through
                // onReceiveData as a pay-auth packet.
                deviceCommManager.sendRequest(WeChatPayCertificationRequest(byteArray))
                true
            }

            // The counter is cleared once init has been called. Because the runnable is not
            // reposted, polling ends here.
            payAuthRetryTimes = 0
        }
        //初始化等待1秒 去验证是否支持眼镜微信认证
        mHandler?.postDelayed(mRunnable!!, 1000L)

    }


    /**
     * Removing callbacks drops any run that is still pending. Clearing the fields and the counter
     * lets the next onConnect start with a new handler and a zero count. When this is called from
     * inside the runnable, nothing is pending to remove.
     */
    private fun cancelPayAuthDelay() {
        mRunnable?.let { mHandler?.removeCallbacks(it) }
        mHandler = null
        mRunnable = null
        payAuthRetryTimes = 0

    }


    /**
     * Cancelling here stops a poll from a finished link from starting certification after the
     * disconnect.
     */
    fun onDisconnect() {
        packetParser.reset()
        cancelPayAuthDelay()
    }

    /**
     * Packets are handled in the order the parser returns them. The AI check comes before the
     * pay-auth check, so a packet that matches both is treated as AI.
     */
    fun onReceiveData(data: ByteArray) {
        val list = packetParser.feedData(data)
        list.forEach {
            if (AICmdUtils.isAICmd(it)) {
                Timber.tag(TAG).i("isAICmd packet length=%d", it.size)
                // Drops a 5-byte header and a 2-byte trailer. For example, a 20-byte packet gives
                // bytes 5 through 17, which is 13 bytes. A packet must have at least 7 bytes, or
                // copyOfRange throws.
                starBurstSubject.onNext(it.copyOfRange(5, it.size - 2))
            } else if (AICmdUtils.isPayAuthCmd(it)) {
                Timber.tag(TAG).i("isPayAuthCmd packet=" + BytesUtil.bytes2HexStr(it))

                // Only the 5-byte header is removed and the trailer is kept. For example, a
                // 20-byte packet passes 15 bytes to the library.
                val byteArray = it.copyOfRange(5, it.size)

                // An exception thrown synchronously by distributionData is handled the same way as
                // an error callback: the recognition mode goes to 0 and offline speech is turned
                // off.
                try {
                    PayCertificationApi.distributionData(byteArray, object :
                        VerificationListener {
                        // Success is the only path that sets the recognition mode to 1.
                        override fun onSuccess() {
                            abMateManager?.setSpeechRecognitionMode(1)
                            offlineSpeechState = true
                            Timber.tag(TAG).i("Wechat pay callback success!")

                        }

                        // onError and onUnknown make the same state change and differ only in
                        // their log message.
                        override fun onError(errorCode: Int) {
                            abMateManager?.setSpeechRecognitionMode(0)
                            offlineSpeechState = false
                            Timber.tag(TAG).w("Wechat pay callback fail onError == " + errorCode)

                        }

                        override fun onUnknown(errorCode: Int) {
                            abMateManager?.setSpeechRecognitionMode(0)
                            offlineSpeechState = false
                            Timber.tag(TAG).w("Wechat pay callback fail onUnknown == " + errorCode)

                        }
                    })
                } catch (e: Exception) {
                    abMateManager?.setSpeechRecognitionMode(0)
                    offlineSpeechState = false
                    Timber.tag(TAG).e("Wechat pay result Exception == " + e)
                }
            } else {
                // handleData is what updates the comm manager LiveData that the getters below
                // expose.
                mDeviceCommManager.handleData(it)
            }
        }
    }

    /**
     * Each getter below returns the comm manager's object directly, so observers see updates made
     * by handleData.
     */
    val devicePower: LiveData<DevicePower> get() {
        return mDeviceCommManager.devicePower
    }

    val deviceFirmwareVersion: LiveData<Int> get() {
        return mDeviceCommManager.deviceFirmwareVersion
    }

    fun getDeviceName(): LiveData<String> {
        return mDeviceCommManager.deviceName
    }

    /**
     * Exposes the comm manager's earphoneMacAddress.
     */
    val wareHouseAddress: LiveData<String> get() {
        return mDeviceCommManager.earphoneMacAddress
    }

    val supportCallRecord: LiveData<Boolean> get() {
        return mDeviceCommManager.supportCallRecord
    }

    /**
     * Exposes the comm manager's isSupportVolumeControl.
     */
    val supportGlassVolume: LiveData<Int> get() {
        return mDeviceCommManager.isSupportVolumeControl
    }

    val currentVolume: LiveData<GlassVolume> get() {
        return mDeviceCommManager.currentVolume
    }

    val currentMediaType: LiveData<Int> get() {
        return mDeviceCommManager.currentMediaType
    }

    val callState: LiveData<Int> get() {
        return mDeviceCommManager.callState
    }

    val currentVolumeType: LiveData<Int> get() {
        return mDeviceCommManager.currentVolumeType
    }

    val glassSn: LiveData<String> get() {
        return mDeviceCommManager.glassSn
    }

    val videoLimitTime: LiveData<Int> get() {
        return mDeviceCommManager.videoLimitTime
    }

    val audioLimitTime: LiveData<Int> get() {
        return mDeviceCommManager.audioLimitTime
    }

    val isSupportAudio: LiveData<Int> get() {
        return mDeviceCommManager.isSupportAudio
    }

    val isSupportAppList: LiveData<Int> get() {
        return mDeviceCommManager.isSupportAppList
    }

    val supportDetection: LiveData<Int> get() {
        return mDeviceCommManager.supportDetection
    }

    val glassSpeed: LiveData<Int> get() {
        return mDeviceCommManager.glassSpeed
    }

    val screenConfig: LiveData<ByteArray> get() {
        return mDeviceCommManager.screenConfig
    }

    val glassAbility: LiveData<ByteArray> get() {
        return mDeviceCommManager.glassAbility
    }

    val glassResolution: LiveData<Int> get() {
        return mDeviceCommManager.glassResolution
    }

    fun isSupportOpus(): LiveData<Int> {
        return mDeviceCommManager.isSupportOpus
    }

    val debugInfo: LiveData<ByteArray> get() {
        return mDeviceCommManager.debugInfo
    }

    /**
     * Calls the comm manager's function on every access instead of reading a property.
     */
    val aiChatSupport: LiveData<Int> get() {
        return mDeviceCommManager.aiChatSupport()
    }

    val aiKitSupport: LiveData<Int> get() {
        return mDeviceCommManager.aiKitSupport()
    }

    val glassDeviceModel: LiveData<String> get() {
        return mDeviceCommManager.glassDeviceModel
    }

    val supportEisType: LiveData<Int> get() {
        return mDeviceCommManager.supportEisType
    }

    val supportLanguage: LiveData<List<String>> get() {
        return mDeviceCommManager.supportLanguage

    }


    /**
     * Response errors are only logged. No state here changes and nothing is retried.
     */
    override fun onError(errorCode: Int) {
        Timber.tag(TAG).d("Device response error, errorCode = %s", errorCode)
    }

    /**
     * The types of these getters are inferred from the comm manager's members.
     */
    val deviceEqSetting get() = mDeviceCommManager.deviceEqSetting

    val deviceKeySettings get() = mDeviceCommManager.deviceKeySettings

    fun getDeviceVolume() = mDeviceCommManager.deviceVolume

    fun getDevicePlayState() = mDeviceCommManager.devicePlayState

    val deviceWorkMode get() = mDeviceCommManager.deviceWorkMode

    val deviceInEarStatus get() = mDeviceCommManager.deviceInEarStatus

    val deviceLanguageSetting get() = mDeviceCommManager.deviceLanguageSetting

    fun getDeviceAutoAnswer() = mDeviceCommManager.deviceAutoAnswer

    val deviceAncMode get() = mDeviceCommManager.deviceAncMode

    val deviceIsTws get() = mDeviceCommManager.deviceIsTws

    val deviceTwsConnected get() = mDeviceCommManager.deviceTwsConnected

    fun getDeviceLedSwitch() = mDeviceCommManager.deviceLedSwitch

    fun getDeviceFwChecksum(): LiveData<ByteArray> {
        return mDeviceCommManager.deviceFwChecksum
    }

    fun getDeviceAncGain(): LiveData<Int> {
        return mDeviceCommManager.deviceAncGain
    }

    fun getDeviceTransparencyGain(): LiveData<Int> {
        return mDeviceCommManager.deviceTransparencyGain
    }

    fun getDeviceAncGainNum(): LiveData<Int> {
        return mDeviceCommManager.deviceAncGainNum
    }

    fun getDeviceTransparencyGainNum(): LiveData<Int> {
        return mDeviceCommManager.deviceTransparencyGainNum
    }

    fun getDeviceRemoteEqSettings(): LiveData<List<RemoteEqSetting>> {
        return mDeviceCommManager.deviceRemoteEqSettings
    }

    fun getDeviceLeftIsMainSide() = mDeviceCommManager.deviceLeftIsMainSide

    fun getDeviceProductColor() = mDeviceCommManager.deviceProductColor

    fun getDeviceSpatialAudioMode() = mDeviceCommManager.deviceSpatialAudioMode

    fun getDeviceMultipointStatus(): LiveData<Boolean> {
        return mDeviceCommManager.deviceMultipointStatus
    }

    fun getDeviceMultipointInfo(): LiveData<Multipoint> {
        return mDeviceCommManager.deviceMultipointInfo
    }

    fun getDeviceVoiceRecognitionStatus(): LiveData<Boolean> {
        return mDeviceCommManager.deviceVoiceRecognitionStatus
    }

    fun getDeviceAncFadeStatus(): LiveData<Boolean> {
        return mDeviceCommManager.deviceAncFadeStatus
    }

    fun getDeviceBassEngineStatus(): LiveData<Boolean> {
        return mDeviceCommManager.deviceBassEngineStatus
    }

    fun getDeviceBassEngineValue(): LiveData<Int> {
        return mDeviceCommManager.deviceBassEngineValue
    }

    fun getDeviceBassEngineRange(): LiveData<BassEngineRange> {
        return mDeviceCommManager.deviceBassEngineRange
    }

    fun getDeviceAntiWindNoise(): LiveData<Boolean> {
        return mDeviceCommManager.deviceAntiWindNoise
    }

    fun getLeAudioBisList(): LiveData<List<Pair<Date, LeAudioBisItem>>> {
        return mDeviceCommManager.deviceLeAudioBisList
    }

    fun getDeviceCapacities(): LiveData<DeviceCapacities> = mDeviceCommManager.deviceCapacities

    val aiPicPackage: LiveData<AIPicPackage> get() = mDeviceCommManager.aIPicPackage

    /**
     * Returned without hide(), so callers get the subject itself, unlike the speech observables
     * further down.
     */
    fun getCameraPicPackage(): PublishSubject<AIPicPackage?> =
        mDeviceCommManager.cameraPicPackage

    val glassPicPath: LiveData<PicUnderStandModel> get() = mDeviceCommManager.glassPicPath
    val glassCameraTurnOffState: LiveData<Int> get() = mDeviceCommManager.glassCameraTurnOffState
    fun getWifiConfigState(): PublishSubject<Int> = mDeviceCommManager.wifiConfigState
    fun getWifiDirectAddress(): PublishSubject<String> = mDeviceCommManager.wifiDirectAddress
    val glassVersion: LiveData<String> get() = mDeviceCommManager.glassVersion
    val glassStorageInfo: LiveData<SpaceInfoMode> get() = mDeviceCommManager.glassStorageInfo
    val glassWorkState: LiveData<Int> get() = mDeviceCommManager.glassWorkState
    val deleteFileResult: LiveData<Int> get() = mDeviceCommManager.deleteFileResult
    val glassCamera: LiveData<Int> get() = mDeviceCommManager.glassCamera
    val stateAIChat: LiveData<Int> get() = mDeviceCommManager.stateAIChat

    val aiRecordData get() = mDeviceCommManager.aIRecordData
    val formatStorageSpace get() = mDeviceCommManager.formatStorageSpace
    /**
     * Exposes the comm manager's observable as it is. No scheduler is applied here, unlike
     * receiveStarBurstData.
     */
    val cameraOtaState: Observable<CameraOtaStateMode> get() =
        mDeviceCommManager.cameraOtaState

    fun getWifiFileAddress() = mDeviceCommManager.wifiFileAddress
    fun getWifiRtspAddress(): PublishSubject<String> = mDeviceCommManager.wifiRtspAddress
    val glassMediaCount get() = mDeviceCommManager.glassMediaCount
    val skBindResult get() = mDeviceCommManager.skBindResult

    /**
     * Exposes the comm manager's deviceState.
     */
    val skRecordState get() = mDeviceCommManager.deviceState
    val skRecordData get() = mDeviceCommManager.skRecordData

    fun getFinderMessage() = mDeviceCommManager.finderMessage

    /**
     * hide() returns only the observable side, so callers cannot push speech chat state into the
     * comm manager's subject.
     */
    fun observeSpeechAiChatState() =
        mDeviceCommManager.speechAiChatState.hide()
    fun observeSpeechAiRecordData() =
        mDeviceCommManager.speechAiRecordData.hide()

    val wifiSupport: LiveData<Int> get() = mDeviceCommManager.wifiSupport()

    val imageAlgorithm: LiveData<Int?> get() = mDeviceCommManager.imageAlgorithm()

    /**
     * Every Timber log in this class is tagged with this value.
     */
    companion object {
        private const val TAG = "AbMate#Repository"
    }
}
