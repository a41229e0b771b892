/*
 * Mutable holder for the fields of a text request, with a plain getter and setter for each field.
 * No accessor checks or copies its value. type starts as "chat", and every other field keeps its
 * Java default (null, 0 or false) until a setter is called.
 */
package com.pellanex.sdk.req;

import java.util.Map;

/**
 * 文本请求
 */
public class TextRequest {
    /**
     * 上下文 ID
     */
    private String contextId;
    /**
     * A primitive int, so it reads 0 when never set and has no null state, unlike the string
     * fields.
     */
    private int dialogId;

    /**
     * 原始语种
     */
    private String language;
    /**
     * 位置信息
     */
    private String location;
    /**
     * 提示变量
     */
    private Map<String, String> promptVars;
    /**
     * 角色ID
     */
    private String role;

    /**
     * 目标语种
     */
    private String targetLanguage;
    /**
     * 开启音频合成
     */
    private boolean tts;
    /**
     * 文本内容
     */
    private String text;
    /**
     * 合成音频音色
     */
    private String ttsSpeakerId;
    /**
     * 类型：chat
     */
    private String type = "chat";

    /**
     * False unless setTts(true) has been called.
     */
    public boolean isTts() {
        return tts;
    }

    /**
     * 上下文 ID
     */
    public String getContextId() {
        return contextId;
    }

    /**
     * 发言唯一ID
     */
    public int getDialogId() {
        return dialogId;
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
     * 提示变量
     */
    public Map<String, String> getPromptVars() {
        // Returns the same map object that was passed to setPromptVars, or null if none was set.
        return promptVars;
    }

    public String getRole() {
        return role;
    }

    /**
     * 目标语种
     */
    public String getTargetLanguage() {
        return targetLanguage;
    }

    /**
     * 文本内容
     */
    public String getText() {
        return text;
    }

    /**
     * 合成音频音色
     */
    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    /**
     * 类型：chat
     */
    public String getType() {
        return type;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPromptVars(Map<String, String> promptVars) {
        // Keeps the caller's map reference, so later changes the caller makes to that map show up
        // here.
        this.promptVars = promptVars;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setType(String type) {
        // Replaces the "chat" default, and accepts null as well.
        this.type = type;
    }
}
