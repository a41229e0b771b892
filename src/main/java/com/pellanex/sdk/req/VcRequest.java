/*
 * Mutable holder for the fields of a VC request, with a plain getter and setter for each field.
 * Some fields start with set values: codec and format are "raw", channel is 1, sampleRate is 16000
 * and pictureFormat is "jpeg". Every other field keeps its Java default until set. No accessor
 * validates or copies its value, so maps and other objects are shared with the caller.
 */
package com.pellanex.sdk.req;

import java.util.Map;

/**
 * VC请求
 */
public class VcRequest {
    /**
     * 音频编码格式：raw
     */
    private String codec = "raw";
    /**
     * 通道数：1
     */
    private int channel = 1;
    /**
     * 上下文 ID
     */
    private String contextId;
    /**
     * 自定义提示词
     */
    private String customPrompt;
    /**
     * 是否启用调试
     */
    private boolean debugEnable;
    /**
     * 发言唯一 ID
     */
    private int dialogId;
    /**
     * 是否开启情感
     */
    private boolean emotion;
    /**
     * 窗口大小
     */
    private Integer endWindowSize;
    /**
     * 输出参数
     */
    private OpusExtraInfo extraInfo;
    /**
     * 输出编码格式：raw
     */
    private String format = "raw";
    /**
     * 原始语种
     */
    private String language;
    /**
     * 位置信息
     */
    private String location;
    /**
     * 图片格式，默认值：jpeg
     */
    private String pictureFormat = "jpeg";
    /**
     * 提示变量
     */
    private Map<String, String> promptVars;
    /**
     * 角色 ID
     */
    private String role;
    /**
     * 音频采样率
     */
    private int sampleRate = 16000;
    /**
     * 采样文本
     */
    private String sampleText;
    /**
     * 目标语种
     */
    private String targetLanguage;
    /**
     * 是否开启音频合成
     */
    private boolean tts;
    /**
     * 音频格式
     */
    private String ttsAudioFormat;
    /**
     * audioChunkSize
     */
    private int ttsBinaryBurstSize;
    /**
     * 音频采样率
     */
    private int ttsSampleRate;
    /**
     * 合成音频音色 ID
     */
    private String ttsSpeakerId;
    /**
     * 音色来源
     */
    private String ttsSpeakerType;
    /**
     * 合成音频语速
     */
    private float ttsSpeed;
    /**
     * 类型
     */
    private String type;

    /**
     * 通道数：1
     */
    public int getChannel() {
        // Defaults to 1; setChannel stores any int without a check.
        return channel;
    }

    /**
     * 音频编码格式：raw
     */
    public String getCodec() {
        // Defaults to "raw" until setCodec replaces it.
        return codec;
    }

    /**
     * 上下文 ID
     */
    public String getContextId() {
        return contextId;
    }

    /**
     * 自定义提示词
     */
    public String getCustomPrompt() {
        return customPrompt;
    }

    /**
     * 发言唯一 ID
     */
    public int getDialogId() {
        return dialogId;
    }

    /**
     * 是否开启情感
     */
    public boolean getEmotion() {
        return emotion;
    }

    /**
     * 窗口大小
     */
    public Integer getEndWindowSize() {
        // Boxed, so it is null until setEndWindowSize is called; a caller that unboxes it into an
        // int then gets a NullPointerException.
        return endWindowSize;
    }

    /**
     * 输出参数
     */
    public OpusExtraInfo getExtraInfo() {
        // Returns the object passed to setExtraInfo, or null.
        return extraInfo;
    }

    /**
     * 输出编码格式：raw
     */
    public String getFormat() {
        return format;
    }

    /**
     * 原始语种
     */
    public String getLanguage() {
        return language;
    }

    /**
     * 位置信息
     */
    public String getLocation() {
        return location;
    }

    /**
     * 图片格式，默认值：jpeg
     */
    public String getPictureFormat() {
        return pictureFormat;
    }

    /**
     * 提示变量
     */
    public Map<String, String> getPromptVars() {
        // Returns the caller's map reference, or null when none was set.
        return promptVars;
    }

    /**
     * 角色 ID
     */
    public String getRole() {
        return role;
    }

    public int getSampleRate() {
        // Defaults to 16000, while the separate ttsSampleRate stays 0 until it is set.
        return sampleRate;
    }

    /**
     * 采样文本
     */
    public String getSampleText() {
        return sampleText;
    }

    /**
     * 目标语种
     */
    public String getTargetLanguage() {
        return targetLanguage;
    }

    /**
     * 音频格式
     */
    public String getTtsAudioFormat() {
        return ttsAudioFormat;
    }

    /**
     * audioChunkSize
     */
    public int getTtsBinaryBurstSize() {
        // Reads 0 until setTtsBinaryBurstSize is called.
        return ttsBinaryBurstSize;
    }

    /**
     * 音频采样率
     */
    public int getTtsSampleRate() {
        return ttsSampleRate;
    }

    /**
     * 合成音频音色 ID
     */
    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    /**
     * 音色来源
     */
    public String getTtsSpeakerType() {
        return ttsSpeakerType;
    }

    /**
     * 合成音频语速
     */
    public float getTtsSpeed() {
        // Reads 0.0f until setTtsSpeed is called.
        return ttsSpeed;
    }

    /**
     * 类型
     */
    public String getType() {
        // No default here, so it is null until setType is called.
        return type;
    }

    /**
     * 是否启用调试
     */
    public boolean isDebugEnable() {
        return debugEnable;
    }

    /**
     * 是否开启音频合成
     */
    public boolean isTts() {
        return tts;
    }

    /**
     * None of these setters check ranges or null; each value is stored as given.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setCustomPrompt(String customPrompt) {
        this.customPrompt = customPrompt;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setEmotion(boolean emotion) {
        this.emotion = emotion;
    }

    /**
     * The int is autoboxed; once set, the field cannot go back to null through this class.
     */
    public void setEndWindowSize(int endWindowSize) {
        this.endWindowSize = endWindowSize;
    }

    /**
     * Stores the reference, so later changes to the object are visible here.
     */
    public void setExtraInfo(OpusExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPictureFormat(String pictureFormat) {
        this.pictureFormat = pictureFormat;
    }

    /**
     * Keeps the caller's map without copying it, so later outside changes to that map show up
     * here.
     */
    public void setPromptVars(Map<String, String> promptVars) {
        this.promptVars = promptVars;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Overrides the 16000 default.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public void setTtsBinaryBurstSize(int ttsBinaryBurstSize) {
        this.ttsBinaryBurstSize = ttsBinaryBurstSize;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setTtsSpeakerType(String ttsSpeakerType) {
        this.ttsSpeakerType = ttsSpeakerType;
    }

    /**
     * Stored as given; any float, 0 or negative included, is accepted.
     */
    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setType(String type) {
        this.type = type;
    }
}
