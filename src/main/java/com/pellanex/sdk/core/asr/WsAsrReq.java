/*
 * A mutable holder for one recognition request message, with a type from the TYPE_ constants plus
 * audio, language, translation, summary and text-to-speech options. Its defaults describe raw
 * single-channel audio at 16000 Hz with inverse text normalization on and speaker separation off.
 * Fields without an initializer start at false, 0, 0.0f or null until a setter runs.
 */
package com.pellanex.sdk.core.asr;

import com.pellanex.sdk.req.OpusExtraInfo;

public class WsAsrReq {
    /**
     * The accepted values for type. setType itself accepts any string, so the constants are a
     * convention rather than something the class enforces.
     */
    public  static final String TYPE_START ="start";
    public  static final String TYPE_DATA  ="data";
    public  static final String TYPE_STOP  ="stop";

    private int channel = 1;
    private String format = "raw";
    /**
     * The audio payload is held as a String, so callers must turn bytes into text before setting
     * it.
     */
    private String data;
    /**
     * The only boolean here that defaults to true.
     */
    private boolean enableItn = true;
    private boolean enableTranslateImprove;
    /**
     * Stays 0 until set; no default is chosen here.
     */
    private int endWindowSize;
    private OpusExtraInfo extraInfo;
    private String fileId;
    private String language;
    private boolean llmTranslate;
    private String codec = "raw";
    /**
     * Matches AudioRecorder.SAMPLE_RATE_IN_HZ, so recorder output and this default agree without a
     * setter call.
     */
    private int sampleRate = 16000;
    private boolean speakerSeparate = false;
    private boolean summary;
    private String targetLanguage;
    private String text;
    private String type;
    private boolean translate;
    private boolean tts;
    private String ttsAudioFormat;
    /**
     * Defaults to 16000, independent of the input sampleRate.
     */
    private int ttsSampleRate = 16000;
    private String ttsSpeaker;
    private String ttsSpeakerId;
    private String ttsSpeakerType;
    /**
     * Has a setter but no getter, so it can be written through the accessors but not read back
     * through them.
     */
    private float ttsSpeed;
    private String ttsType;

    /**
     * The accessors return the fields directly, with no checks; getExtraInfo hands back the same
     * OpusExtraInfo reference that was stored.
     */
    public int getChannel() {
        return channel;
    }

    public String getCodec() {
        return codec;
    }

    public String getData() {
        return data;
    }

    public int getEndWindowSize() {
        return endWindowSize;
    }

    public OpusExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public String getText() {
        return text;
    }

    public String getTtsAudioFormat() {
        return ttsAudioFormat;
    }

    public int getTtsSampleRate() {
        return ttsSampleRate;
    }

    public String getTtsSpeaker() {
        return ttsSpeaker;
    }

    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    public String getTtsSpeakerType() {
        return ttsSpeakerType;
    }

    public String getTtsType() {
        return ttsType;
    }

    public String getType() {
        return type;
    }

    public boolean isEnableItn() {
        return enableItn;
    }

    public boolean isEnableTranslateImprove() {
        return enableTranslateImprove;
    }

    public boolean isLlmTranslate() {
        return llmTranslate;
    }

    public boolean isSpeakerSeparate() {
        return speakerSeparate;
    }

    public boolean isSummary() {
        return summary;
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isTts() {
        return tts;
    }

    /**
     * The setters store whatever they are given, null or out-of-range values included; nothing is
     * validated here.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEnableItn(boolean enableItn) {
        this.enableItn = enableItn;
    }

    public void setEnableTranslateImprove(boolean enableTranslateImprove) {
        this.enableTranslateImprove = enableTranslateImprove;
    }

    public void setEndWindowSize(int endWindowSize) {
        this.endWindowSize = endWindowSize;
    }

    public void setExtraInfo(OpusExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLlmTranslate(boolean llmTranslate) {
        this.llmTranslate = llmTranslate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSpeakerSeparate(boolean speakerSeparate) {
        this.speakerSeparate = speakerSeparate;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    public void setTtsSpeaker(String ttsSpeaker) {
        this.ttsSpeaker = ttsSpeaker;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setTtsSpeakerType(String ttsSpeakerType) {
        this.ttsSpeakerType = ttsSpeakerType;
    }

    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setTtsType(String ttsType) {
        this.ttsType = ttsType;
    }

    public void setType(String type) {
        // Any string is stored, including values other than the three TYPE_ constants.
        this.type = type;
    }
}
