/*
 * Holds one streamed speech-recognition response that Gson fills from JSON. It carries status
 * fields, recognized text, optional translation and TTS pieces, and per-speaker segments. Boxed
 * Integer and Boolean fields stay null when the JSON omits a key, so callers must null-check them.
 * SpeakerResultDTO adds value equality and a normalized fingerprint, so repeated segments can be
 * recognized.
 */
package com.pellanex.sdk.core.asr;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class AsrRes {
    private boolean isLastPackage;

    @SerializedName("code")
    private Integer code;

    @SerializedName("definite")
    private Boolean definite;

    @SerializedName("definiteIndex")
    private Integer definiteIndex;

    @SerializedName("language")
    private String language;

    @SerializedName("msg")
    private String msg;

    @SerializedName("requestId")
    private String requestId;

    @SerializedName("sequence")
    private Integer sequence;

    @SerializedName("speakerResult")
    private List<SpeakerResultDTO> speakerResult;

    @SerializedName("textResult")
    private String textResult;

    @SerializedName("translateResult")
    private TranslateResultDTO translateResult;

    @SerializedName("ttsResult")
    private TtsResultDTO ttsResult;

    /**
     * Each getter returns the raw boxed value, so unboxing a missing field, as in int c =
     * getCode(), throws NullPointerException.
     */
    public Integer getCode() {
        return code;
    }

    public Boolean getDefinite() {
        return definite;
    }

    public Integer getDefiniteIndex() {
        return definiteIndex;
    }

    public String getLanguage() {
        return language;
    }

    public String getMsg() {
        return msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public List<SpeakerResultDTO> getSpeakerResult() {
        return speakerResult;
    }

    public String getTextResult() {
        return textResult;
    }

    public TranslateResultDTO getTranslateResult() {
        return translateResult;
    }

    public TtsResultDTO getTtsResult() {
        return ttsResult;
    }

    /**
     * Returns the same field as getDefinite, so both names give identical results, including null.
     */
    public Boolean isDefinite() {
        return definite;
    }

    public boolean isLastPackage() {
        return isLastPackage;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDefinite(Boolean definite) {
        this.definite = definite;
    }

    public void setDefiniteIndex(Integer definiteIndex) {
        this.definiteIndex = definiteIndex;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastPackage(boolean lastPackage) {
        isLastPackage = lastPackage;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setSpeakerResult(List<SpeakerResultDTO> speakerResult) {
        this.speakerResult = speakerResult;
    }

    public void setTextResult(String textResult) {
        this.textResult = textResult;
    }

    public void setTranslateResult(TranslateResultDTO translateResult) {
        this.translateResult = translateResult;
    }

    public void setTtsResult(TtsResultDTO ttsResult) {
        this.ttsResult = ttsResult;
    }

    /**
     * Translation of the recognized text. definite and definiteIndex have the same meaning as the
     * matching top-level fields, but they apply to the translated text.
     */
    public static class TranslateResultDTO {
        @SerializedName("definite")
        private Boolean definite;

        @SerializedName("definiteIndex")
        private Integer definiteIndex;

        @SerializedName("text")
        private String text;

        public Integer getDefiniteIndex() {
            return definiteIndex;
        }

        public String getText() {
            return text;
        }

        public Boolean isDefinite() {
            return definite;
        }

        public void setDefinite(Boolean definite) {
            this.definite = definite;
        }

        public void setDefiniteIndex(Integer definiteIndex) {
            this.definiteIndex = definiteIndex;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * A single piece of synthesized speech. streamPiece is kept exactly as the string Gson read,
     * and index and translateIndex order or link the pieces.
     */
    public static class TtsResultDTO {
        @SerializedName("index")
        private Integer index;

        @SerializedName("streamPiece")
        private String streamPiece;

        @SerializedName("translateIndex")
        private Integer translateIndex;

        public Integer getIndex() {
            return index;
        }

        public String getStreamPiece() {
            return streamPiece;
        }

        public Integer getTranslateIndex() {
            return translateIndex;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public void setStreamPiece(String streamPiece) {
            this.streamPiece = streamPiece;
        }

        public void setTranslateIndex(Integer translateIndex) {
            this.translateIndex = translateIndex;
        }
    }

    /**
     * One speaker-attributed segment, with times as plain Integers in whatever unit the server
     * sends.
     */
    public static class SpeakerResultDTO {
        @SerializedName("speakerId")
        private String speakerId; // 说话人ID

        @SerializedName("startTime")
        private Integer startTime; // 发言开始时间

        @SerializedName("endTime")
        private Integer endTime; // 发言结束时间

        @SerializedName("text")
        private String text; // 发言文本

        @SerializedName("definiteIndex")
        private Integer definiteIndex;

        // Default constructor for Gson
        public SpeakerResultDTO() {
        }

        /**
         * Compares all five fields exactly, so texts that differ only in case or surrounding
         * spaces are unequal here, though getFeatureFingerprint treats them as the same.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SpeakerResultDTO that = (SpeakerResultDTO) o;
            return Objects.equals(speakerId, that.speakerId) && Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime) && Objects.equals(text, that.text) && Objects.equals(definiteIndex, that.definiteIndex);
        }

        public Integer getDefiniteIndex() {
            return definiteIndex;
        }

        public Integer getEndTime() {
            return endTime;
        }

        /**
         * Generates a feature fingerprint based on speakerId, times, definiteIndex and text.
         */
        public String getFeatureFingerprint() {
            // Null parts become fixed placeholders, so a null field and a literal "null_speaker"
            // or -1 give the same fingerprint part.
            String safeSpeakerId = speakerId != null ? speakerId : "null_speaker";
            long safeStartTime = startTime != null ? startTime : -1L;
            long safeEndTime = endTime != null ? endTime : -1L;
            int safeDefiniteIndex = definiteIndex != null ? definiteIndex : -1;
            // Trims the text and lower-cases it with the default locale, so " Hi There " becomes
            // "hi there".
            String safeText = text != null ? text.trim().toLowerCase() : "null_text";

            // Joins the parts with '|'. For example, speakerId "s1", startTime 100, endTime 900,
            // definiteIndex null and text " Hi There " give "s1|100|900|-1|hi there". A '|' inside
            // the text is not escaped.
            return String.format("%s|%d|%d|%d|%s", safeSpeakerId, safeStartTime, safeEndTime, safeDefiniteIndex, safeText);
        }

        public String getSpeakerId() {
            return speakerId;
        }

        public Integer getStartTime() {
            return startTime;
        }

        public String getText() {
            return text;
        }

        /**
         * Hashes the same five fields that equals compares, which keeps the two consistent for use
         * in hash-based sets and maps.
         */
        @Override
        public int hashCode() {
            return Objects.hash(speakerId, startTime, endTime, text, definiteIndex);
        }

        public void setDefiniteIndex(Integer definiteIndex) {
            this.definiteIndex = definiteIndex;
        }

        public void setEndTime(Integer endTime) {
            this.endTime = endTime;
        }

        public void setSpeakerId(String speakerId) {
            this.speakerId = speakerId;
        }

        public void setStartTime(Integer startTime) {
            this.startTime = startTime;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
