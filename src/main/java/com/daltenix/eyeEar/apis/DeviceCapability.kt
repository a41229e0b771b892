/*
 * Lists the device features that can be gated, and checks them against a SupportFunModel's
 * per-feature flags. When supports returns false, callers can show unsupportedCapabilityMessage,
 * which embeds the capability's displayName.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.SupportFunModel

/**
 * Adding an entry forces a matching branch in supports, because its when is an exhaustive
 * expression.
 */
enum class DeviceCapability(val displayName: String) {
	ASR("语音识别"),
	TTS("语音合成"),
	AI("AI 对话"),
	FACE_TO_FACE("面对面翻译"),
	SIMULTANEOUS("同声传译"),
	MULTIMODAL("多模态"),
	MEETING_SUMMARY("会议纪要"),
	IMAGE_RECOGNITION("图片识别"),
	IMAGE_TRANSLATION("图片翻译"),
	VIDEO_CALL("腾讯音视频通话")
}

const val CAPABILITY_NOT_SUPPORTED_CODE = -1

// A capability is supported only when its flag is exactly 1
fun SupportFunModel?.supports(capability: DeviceCapability): Boolean {
	// A null model makes every branch null, so the result is false; a flag of 0 or 2 is also
	// false.
	val value = when (capability) {
		DeviceCapability.ASR -> this?.asr
		DeviceCapability.TTS -> this?.tts
		DeviceCapability.AI -> this?.ai
		DeviceCapability.FACE_TO_FACE -> this?.face2face
		DeviceCapability.SIMULTANEOUS -> this?.simultaneous
		DeviceCapability.MULTIMODAL -> this?.mutilmodel
		DeviceCapability.MEETING_SUMMARY -> this?.meetingSummary
		DeviceCapability.IMAGE_RECOGNITION -> this?.imageRecognition
		DeviceCapability.IMAGE_TRANSLATION -> this?.imageTranslation
		DeviceCapability.VIDEO_CALL -> this?.videoCall
	}
	return value == 1
}

fun unsupportedCapabilityMessage(capability: DeviceCapability): String {
	return "该设备不支持${capability.displayName}，请与服务方确认设备是否入库"
}
