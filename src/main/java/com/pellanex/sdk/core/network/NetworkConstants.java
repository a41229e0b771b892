/*
 * Central source of every server URL the SDK uses. One immutable Endpoints snapshot holds the HTTP
 * and WebSocket base URLs and every full endpoint URL built from them. Getters read the current
 * snapshot from a volatile field, so setServerDomain swaps all URLs at once and a single getter
 * never returns a mix of old and new hosts. The domestic domain is the default. A non-empty
 * starburst.server system property overrides domain selection for both protocols.
 */
package com.pellanex.sdk.core.network;

import com.pellanex.sdk.api.ServerDomainType;
import com.pellanex.sdk.core.asr.FileNameBuilder;

/**
 * 网络常量，统一管理域名和基础 URL（SDK 版）
 * <p>
 * SDK 版默认使用国内生产环境地址。调用 {@link #setServerDomain} 可在运行时切换。
 */
public final class NetworkConstants {

    // ===================== Domain 配置 =====================

    private static final boolean IS_TEST_ENVIRONMENT = false;

    /**
     * 国内生产环境
     */
    private static final String DOMESTIC_DOMAIN = "ainf.tis.cn-beijing.volces.com";

    /**
     * 国际生产环境
     */
    private static final String OVERSEAS_DOMAIN = "ainf.tis.ap-southeast-1.volces.com";

    /**
     * Built when the class is first loaded, so the system property is read at that moment. Setting
     * it later has no effect until setServerDomain rebuilds the snapshot.
     */
    private static volatile Endpoints endpoints = createEndpoints(ServerDomainType.DOMESTIC);

    /**
     * Private constructor keeps the class static-only.
     */
    private NetworkConstants() {
    }

    // ===================== HTTP / WebSocket Base URL =====================

    private static Endpoints createEndpoints(ServerDomainType serverDomainType) {
        // The system property starburst.server (for example http://127.0.0.1:8080) points every
        // endpoint at that host instead, for runs and tests on this machine.
        String server = System.getProperty("starburst.server");
        // An empty property value is ignored, the same as an absent one.
        if (server != null && !server.isEmpty()) {
            return new Endpoints(server, server.replaceFirst("^http", "ws"));
        }
        // Every value other than OVERSEAS, DOMESTIC included, selects the domestic domain.
        String domain = serverDomainType == ServerDomainType.OVERSEAS
                ? OVERSEAS_DOMAIN
                : DOMESTIC_DOMAIN;

        // The domain branch always uses secure schemes, https for HTTP and wss for WebSocket.
        String httpBaseUrl = "https://" + domain;
        String webSocketBaseUrl = "wss://" + domain;
        return new Endpoints(httpBaseUrl, webSocketBaseUrl);
    }

    /**
     * 获取 HTTP 基础地址（不带末尾斜杠）
     */
    public static String getHttpBaseUrl() {
        // Each getter reads the field once. A caller combining two getters can get URLs from two
        // different snapshots if a switch happens in between.
        return endpoints.httpBaseUrl;
    }

    /**
     * 获取 WebSocket 基础地址（不带末尾斜杠）
     */
    public static String getWebSocketBaseUrl() {
        return endpoints.webSocketBaseUrl;
    }

    // ===================== HTTP 接口 URL（完整路径） =====================

    /**
     * 注册设备
     */
    public static String getDeviceRegisterUrl() {
        return endpoints.deviceRegisterUrl;
    }

    /**
     * 获取 Token
     */
    public static String getTokenUrl() {
        return endpoints.tokenUrl;
    }

    /**
     * 大模型流式接口
     */
    public static String getLlmStreamUrl() {
        return endpoints.llmStreamUrl;
    }

    /**
     * 图片识别
     */
    public static String getImageRecognizeUrl() {
        return endpoints.imageRecognizeUrl;
    }

    /**
     * 获取 TOS 文件上传签名
     */
    public static String getUploadFileSignUrl() {
        return endpoints.uploadFileSignUrl;
    }

    // ===================== WS 接口 URL（完整路径） =====================

    /**
     * 聊天 WebSocket
     */
    public static String getChatWebSocketUrl() {
        return endpoints.chatWebSocketUrl;
    }

    /**
     * ASR WebSocket
     */
    public static String getAsrWebSocketUrl() {
        return endpoints.asrWebSocketUrl;
    }

    /**
     * 声音复刻 WebSocket
     */
    public static String getVoiceCloneWebSocketUrl() {
        return endpoints.voiceCloneWebSocketUrl;
    }

    /**
     * 创建 Audio ASR 识别任务
     */
    public static String getAsrByFileCreateUrl() {
        return endpoints.asrByFileCreateUrl;
    }

    /**
     * 查询 Audio ASR 识别结果
     */
    public static String getAsrByFileQueryUrl() {
        return endpoints.asrByFileQueryUrl;
    }

    /**
     * TTS 接口
     */
    public static String getTextToSpeechUrl() {
        return endpoints.textToSpeechUrl;
    }

    // ===================== Feed 接口 URL（完整路径） =====================

    /**
     * 获取 Feed Tag
     */
    public static String getFeedTagUrl() {
        return endpoints.feedTagUrl;
    }

    /**
     * 获取 Feed Content
     */
    public static String getFeedContentUrl() {
        return endpoints.feedContentUrl;
    }

    /**
     * AIGC 同步生成
     */
    public static String getFeedAigcGenSyncUrl() {
        return endpoints.feedAigcGenSyncUrl;
    }

    public static String getFeedAigcGenAsyncUrl() {
        return endpoints.feedAigcGenAsyncUrl;
    }

    public static String getFeedAigcGenAsyncQueryUrl() {
        return endpoints.feedAigcGenAsyncQueryUrl;
    }

    /**
     * TTS 流式接口 WebSocket
     */
    public static String getTextToSpeechStreamUrl() {
        return endpoints.textToSpeechStreamUrl;
    }

    // ===================== 运行时动态切换 =====================

    /**
     * 动态切换服务器域名类型
     *
     * @param serverDomainType 目标域名环境（国内 / 国际）
     */
    public static synchronized void setServerDomain(ServerDomainType serverDomainType) {
        // A null argument is rejected before the field is touched, so the current endpoints stay
        // in place.
        if (serverDomainType == null) {
            throw new IllegalArgumentException("ServerDomainType must not be null");
        }
        // synchronized serializes concurrent switches. The system property is read again here, so
        // it still overrides the chosen domain type.
        endpoints = createEndpoints(serverDomainType);
    }

    /**
     * Only NetworkConstants can create instances, because the constructor is private; every field
     * is final, so a published snapshot never changes.
     */
    public static final class Endpoints {
        private final String httpBaseUrl;
        private final String webSocketBaseUrl;
        private final String deviceRegisterUrl;
        private final String tokenUrl;
        private final String llmStreamUrl;
        private final String chatWebSocketUrl;
        private final String asrWebSocketUrl;
        private final String voiceCloneWebSocketUrl;
        private final String imageRecognizeUrl;
        private final String feedTagUrl;
        private final String feedContentUrl;
        private final String feedAigcGenSyncUrl;
        private final String feedAigcGenAsyncUrl;
        private final String feedAigcGenAsyncQueryUrl;
        private final String uploadFileSignUrl;
        private final String asrByFileQueryUrl;
        private final String asrByFileCreateUrl;
        private final String textToSpeechUrl;
        private final String textToSpeechStreamUrl;

        /**
         * All full URLs are computed once here, so getters do no string work.
         */
        private Endpoints(String httpBaseUrl, String webSocketBaseUrl) {
            this.httpBaseUrl = httpBaseUrl;
            this.webSocketBaseUrl = webSocketBaseUrl;
            // Each full URL is formed by FileNameBuilder.build from a base URL and a fixed path;
            // HTTP endpoints use httpBaseUrl.
            this.deviceRegisterUrl = FileNameBuilder.build(httpBaseUrl, "/tis/device/register");
            this.tokenUrl = FileNameBuilder.build(httpBaseUrl, "/tis/device/token/get");
            this.llmStreamUrl = FileNameBuilder.build(httpBaseUrl, "/tis/ai/device/llm/stream");
            // Chat, ASR and voice-clone sockets are built on the WebSocket base, so they follow
            // the same host as the HTTP endpoints.
            this.chatWebSocketUrl = FileNameBuilder.build(webSocketBaseUrl, "/tis/ai/ws/audio/device/chat");
            this.asrWebSocketUrl = FileNameBuilder.build(webSocketBaseUrl, "/tis/ai/ws/audio/device/asr");
            this.voiceCloneWebSocketUrl = FileNameBuilder.build(webSocketBaseUrl, "/tis/ai/ws/audio/device/voiceclone");
            this.imageRecognizeUrl = FileNameBuilder.build(httpBaseUrl, "/tis/ai/multi/modal/image/recognize");
            this.feedTagUrl = FileNameBuilder.build(httpBaseUrl, "/tis/ai/interest/tag/get");
            this.feedContentUrl = FileNameBuilder.build(httpBaseUrl, "/tis/ai/interest/content/get");
            // AIGC generation, task query and upload-sign paths sit under /starburst rather than
            // /tis, but share the same host.
            this.feedAigcGenSyncUrl = FileNameBuilder.build(httpBaseUrl, "/starburst/ai/aigc/create/sync");
            this.feedAigcGenAsyncUrl = FileNameBuilder.build(httpBaseUrl, "/starburst/ai/aigc/create/async");
            this.feedAigcGenAsyncQueryUrl = FileNameBuilder.build(httpBaseUrl, "/starburst/ai/aigc/task/query");
            this.uploadFileSignUrl = FileNameBuilder.build(httpBaseUrl, "/starburst/ai/tos/sign");
            this.asrByFileQueryUrl = FileNameBuilder.build(httpBaseUrl, "/tis/ai/audio/device/asr/byfile/query");
            this.asrByFileCreateUrl = FileNameBuilder.build(httpBaseUrl, "/tis/ai/audio/device/asr/byfile/create");
            this.textToSpeechUrl = FileNameBuilder.build(httpBaseUrl, "/starburst/ai/tts");
            // The streaming TTS endpoint uses the WebSocket base, unlike the plain TTS endpoint
            // above, which uses HTTP.
            this.textToSpeechStreamUrl = FileNameBuilder.build(webSocketBaseUrl, "/starburst/ai/tts/bidirection");
        }
    }
}
