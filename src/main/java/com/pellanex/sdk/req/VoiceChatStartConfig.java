/*
 * Fluent start settings for a voice chat, whose setters each return this so that calls can be
 * chained. endWindowSize starts at 900. The source and target languages are LanguageType values
 * and stay null until set. promptVars is never null: it is copied on the way in and on the way
 * out, so neither the caller's map nor a returned map can change the stored one.
 */
package com.pellanex.sdk.req;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class VoiceChatStartConfig {
    /**
     * 默认断点长度
     */
    public static final int DEFAULT_END_WINDOW_SIZE = 900;

    // 断点长度
    private int endWindowSize = DEFAULT_END_WINDOW_SIZE;
    // 原始语种
    private LanguageType language;
    // 位置信息
    private String location;
    // 提示变量
    private Map<String, String> promptVars = Collections.emptyMap();
    // 目标语种
    private LanguageType targetLanguage;

    /**
     * Returns 900 unless setEndWindowSize has been called.
     */
    public int getEndWindowSize() {
        return endWindowSize;
    }

    /**
     * 原始语种
     */
    public LanguageType getLanguage() {
        return language;
    }

    /**
     * 位置信息
     */
    public String getLocation() {
        return location;
    }

    /**
     * 设置提示变量(用于替换提示词中占位符参数)
     */
    public Map<String, String> getPromptVars() {
        // Returns an unmodifiable view over a fresh copy, so callers can neither change the config
        // nor see its later changes; an unset map gives an empty result.
        return Collections.unmodifiableMap(new LinkedHashMap<>(promptVars));
    }

    /**
     * 目标语言
     */
    public LanguageType getTargetLanguage() {
        return targetLanguage;
    }

    /**
     * 断点长度
     *
     * @param endWindowSize 需求断点长度
     * @return VoiceChatStartConfig
     */
    public VoiceChatStartConfig setEndWindowSize(int endWindowSize) {
        // Accepts any int, including 0 and negatives, with no check.
        this.endWindowSize = endWindowSize;
        return this;
    }

    /**
     * 原始语种
     *
     * @param language 原始语种
     * @return VoiceChatStartConfig
     */
    public VoiceChatStartConfig setLanguage(LanguageType language) {
        // null is accepted and simply stored.
        this.language = language;
        return this;
    }

    /**
     * 位置信息
     *
     * @param location 位置信息
     * @return VoiceChatStartConfig
     */
    public VoiceChatStartConfig setLocation(String location) {
        this.location = location;
        return this;
    }

    /**
     * 设置提示变量(用于替换提示词中占位符参数)
     *
     * @param promptVars 提示变量
     * @return VoiceChatStartConfig
     */
    public VoiceChatStartConfig setPromptVars(Map<String, String> promptVars) {
        // null becomes an empty map; otherwise the copy keeps the source's iteration order and is
        // detached from the caller's map.
        this.promptVars = promptVars == null ? Collections.emptyMap() : new LinkedHashMap<>(promptVars);
        return this;
    }

    /**
     * 目标语言
     *
     * @param targetLanguage 目标语言
     * @return VoiceChatStartConfig
     */
    public VoiceChatStartConfig setTargetLanguage(LanguageType targetLanguage) {
        this.targetLanguage = targetLanguage;
        return this;
    }

}
