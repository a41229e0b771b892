/*
 * Holds the process-wide SDK singleton. init stores the context, builds the shared HTTP client,
 * initializes the other SDK singletons in a fixed order, and then starts voice activity detection
 * (VAD) through RSVad. VAD startup runs as a generation-tagged attempt with exponential-backoff
 * retries on the main thread, and a state field tells callers whether RSVad can accept new
 * configuration. VAD settings are merged from built-in defaults and an optional caller VadConfig,
 * then pushed to the audio recorder and, once ready, to RSVad. The remaining members are pluggable
 * components with lazy defaults, and feature flags kept in a StarburstConfig.
 */
package com.pellanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.obmetor.rsvad.Config;
import com.obmetor.rsvad.InitCallback;
import com.obmetor.rsvad.RSVad;
import com.pellanex.sdk.api.IStarBurstClientApi;
import com.pellanex.sdk.api.ServerDomainType;
import com.pellanex.sdk.api.VadConfig;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.log.LoggerInterceptor;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.HttpRequestManager;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.a2dp.BaseA2dpManager;
import com.pellanex.sdk.core.feed.a2dp.SecondA2dpManager;
import com.pellanex.sdk.core.feed.bt.AsrToAigcBtDataManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.DefaultImageConverter;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.utils.SdkSpUtils;
import com.pellanex.sdk.utils.SobLog;
import com.pellanex.sdk.utils.StarburstConfig;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class StarBurstSdk {
    private static final String TAG = "StarBurstSdk";

    /**
     * Moves to READY on success, or to UNAVAILABLE on failure or when the library is missing. It
     * is volatile so that a write from any thread, including RSVad callbacks, is seen by
     * isVadInitialized.
     */
    private volatile RsVadState rsVadState = RsVadState.UNAVAILABLE;
    /**
     * Last value given to setVadConfig, where null means all defaults. It is reread on every init
     * attempt, so a value set while a retry is pending is used by that retry.
     */
    private volatile VadConfig customVadConfig;
    /**
     * Retries already scheduled in the current generation; reset to 0 on a fresh start and on
     * success.
     */
    private int vadInitRetryCount = 0;
    /**
     * Incremented by each initStarburstVad call. Every attempt, retry and callback carries the
     * generation it started with and is ignored once a newer call has bumped this value.
     */
    private volatile int vadInitGeneration = 0;
    private static final int VAD_INIT_MAX_RETRY = 5;
    private static final long VAD_INIT_BASE_DELAY = 500L;
    private static final long VAD_INIT_MAX_DELAY = 10000L;
    /**
     * Retries are posted here, so every retried attempt runs on the main thread whichever thread
     * reported the failure.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Drops stale generations and sets the state to UNAVAILABLE, so isVadInitialized stays false
     * while waiting. Schedules another attempt of the same generation while fewer than
     * VAD_INIT_MAX_RETRY retries have run.
     */
    private void handleVadInitFailure(int generation, int errorCode, String errorMessage) {
        if (generation != vadInitGeneration) {
            return;
        }

        rsVadState = RsVadState.UNAVAILABLE;
        LogFormatter.logFormatted(
                new StringBuilder("vad init failed, errorCode = ")
                        .append(errorCode)
                        .append(", errorMessage = ")
                        .append(errorMessage)
                        .append(", currentRetry = "),
                vadInitRetryCount,
                TAG
        );

        // With a limit of 5, the first attempt plus five retries gives at most six attempts per
        // generation.
        if (vadInitRetryCount >= VAD_INIT_MAX_RETRY) {
            SobLog.d(TAG, "vad init reach max retry times (" + VAD_INIT_MAX_RETRY + "), stop retry");
            return;
        }

        // The delay doubles from the base using the count before it is incremented: counts 0
        // through 4 give 500, 1000, 2000, 4000 and 8000 ms, and min holds any larger result at
        // 10000 ms.
        long retryDelay = Math.min(
                (long) (VAD_INIT_BASE_DELAY * Math.pow(2, vadInitRetryCount)),
                VAD_INIT_MAX_DELAY
        );
        vadInitRetryCount++;
        DebugLogger.logFormatted(
                new StringBuilder("schedule vad init retry #")
                        .append(vadInitRetryCount)
                        .append(" after ")
                        .append(retryDelay),
                " ms",
                TAG
        );
        // The lambda keeps the original generation, so if initStarburstVad runs again before the
        // delay ends, this retry returns at its first check.
        handler.postDelayed(() -> initStarburstVadInternal(generation), retryDelay);
    }

    /**
     * Only READY lets setVadConfig forward settings to RSVad; INITIALIZING is set only by
     * initStarburstVad.
     */
    public enum RsVadState {
        INITIALIZING,
        READY,
        UNAVAILABLE;
    }

    private static volatile StarBurstSdk sInstance = null;

    private StarburstConfig mConfig = new StarburstConfig();

    /**
     * Double-checked locking: the volatile sInstance lets the unsynchronized first check see a
     * fully built object, and the lock keeps racing threads from creating two instances.
     */
    public static StarBurstSdk getInstance() {
        if (sInstance == null) {
            synchronized (StarBurstSdk.class) {
                if (sInstance == null) {
                    sInstance = new StarBurstSdk();
                }
            }
        }
        return sInstance;
    }

    private Context mContext;
    private BaseAudioRecorder baseAudioRecorder;
    private BaseImageConverter baseImageConverter;
    private BaseOpusEncoder baseOpusEncoder;
    private BaseA2dpManager mA2dpManager;

    private StarBurstSdk() {
    }

    /**
     * Logs an error but still returns null when init has not run.
     */
    public Context getSdkContext() {
        if (mContext == null) {
            Log.e(TAG, "SDK not initialized, call init() first.");
        }
        return mContext;
    }

    /**
     * The context stored here is read by the recorder VAD hookup, the default recorder in
     * getAudioRecorder and getClientApi, so this should run before those.
     */
    public void init(Context context, boolean debug, String appId) {
        this.mContext = context;
        AuthApiImpl.appId = appId;
        SobLog.d(TAG, "init " + debug + ", SDK Version: 6.3.1");

        // The context and appId are already stored when this throws, so a null context leaves
        // appId assigned but nothing else initialized.
        if (mContext == null) {
            throw new IllegalArgumentException("context must be not null.");
        }

        // 初始化 NTP 时间同步
        NtpTimeSync.syncTime();

        // Uses 10-second connect and read timeouts and 60 seconds for writes, and is installed in
        // OkHttpUtils before the managers below are initialized.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggerInterceptor(TAG, true))
                .build();
        OkHttpUtils.initClient(httpClient);

        SdkSpUtils.getInstance().init(mContext);
        AsrWsRequestFeed.getInstance().init(context);

        AiAgentSdk.getInstance().init(context, debug, debug);
        AsrBtDataManager.getInstance().init();
        AsrToAigcBtDataManager.getInstance().init();
        HttpRequestManager.getInstance().init(context);
        VoiceChatBtDataManager.getInstance().init();

        if (debug) {
            // Set before initStarburstVad so the debug flag is applied ahead of the RSVad.init
            // call that follows.
            RSVad.isDebug(true);
        }

        // Runs last and starts a new generation, which makes any attempt or retry left from an
        // earlier init call return without effect.
        initStarburstVad();
    }

    public void setServerDomain(ServerDomainType serverDomain) {
        NetworkConstants.setServerDomain(serverDomain);
    }

    /**
     * 获取 RSVad 配置，如果调用 setVadConfig() 配置了值，则使用其值，否则使用默认值
     *
     * @return RSVad 配置
     */
    private Config buildRsvadConfig(VadConfig vadConfig) {
        // 设置参数
        Config rsvadConfig = new Config();
        // Each field starts at a default and is overwritten only by a non-null VadConfig field.
        // For example, a VadConfig with only minSpeechLength = 300 yields 300 there, a 0.9
        // threshold and 900 for every trailing-silence rule.
        rsvadConfig.speech_noise_thres = 0.9f;
        rsvadConfig.min_speech_length = 240;
        rsvadConfig.silence_detected_length = 900;
        rsvadConfig.rule1_min_trailing_silence = 900;
        rsvadConfig.rule2_min_trailing_silence = 900;
        rsvadConfig.rule3_min_trailing_silence = 900;
        rsvadConfig.rule4_min_trailing_silence = 900;
        rsvadConfig.rule5_min_trailing_silence = 900;
        rsvadConfig.rule6_min_trailing_silence = 900;
        rsvadConfig.energy_vad_enable = false;
        rsvadConfig.energy_vad_min_db = -45;

        if (vadConfig != null) {
            if (vadConfig.speechNoiseThres != null) {
                rsvadConfig.speech_noise_thres = vadConfig.speechNoiseThres;
            }

            if (vadConfig.minSpeechLength != null) {
                rsvadConfig.min_speech_length = vadConfig.minSpeechLength;
            }

            if (vadConfig.silenceDetectedLength != null) {
                rsvadConfig.silence_detected_length = vadConfig.silenceDetectedLength;
            }

            if (vadConfig.rule1MinTrailingSilence != null) {
                rsvadConfig.rule1_min_trailing_silence = vadConfig.rule1MinTrailingSilence;
            }

            if (vadConfig.rule2MinTrailingSilence != null) {
                rsvadConfig.rule2_min_trailing_silence = vadConfig.rule2MinTrailingSilence;
            }

            if (vadConfig.rule3MinTrailingSilence != null) {
                rsvadConfig.rule3_min_trailing_silence = vadConfig.rule3MinTrailingSilence;
            }

            if (vadConfig.rule4MinTrailingSilence != null) {
                rsvadConfig.rule4_min_trailing_silence = vadConfig.rule4MinTrailingSilence;
            }

            if (vadConfig.rule5MinTrailingSilence != null) {
                rsvadConfig.rule5_min_trailing_silence = vadConfig.rule5MinTrailingSilence;
            }

            if (vadConfig.rule6MinTrailingSilence != null) {
                rsvadConfig.rule6_min_trailing_silence = vadConfig.rule6MinTrailingSilence;
            }

            if (vadConfig.energyVadEnable != null) {
                rsvadConfig.energy_vad_enable = vadConfig.energyVadEnable;
            }

            if (vadConfig.energyVadMinDb != null) {
                rsvadConfig.energy_vad_min_db = vadConfig.energyVadMinDb;
            }
        }
        // 记录vad_detect_ms
        mConfig.setVadDetectMs(rsvadConfig.min_speech_length);
        // By this point min_speech_length has been recorded, so getVadDetectMs reflects the latest
        // build, whether it came from init or setVadConfig.
        return rsvadConfig;
    }

    /**
     * Copies the energy-VAD switch, its dB value, the minimum speech length and the silence length
     * into the recorder. Does nothing before init has stored a context, because the default
     * recorder is obtained with mContext.
     */
    private void applyRecorderVadConfig(Config rsvadConfig) {
        if (rsvadConfig == null || mContext == null) {
            return;
        }
        BaseAudioRecorder recorder = getAudioRecorder();
        if (recorder == null) {
            return;
        }
        recorder.setVadDetectionConfig(
                rsvadConfig.energy_vad_enable,
                rsvadConfig.energy_vad_min_db,
                rsvadConfig.min_speech_length,
                rsvadConfig.silence_detected_length
        );
    }

    private void initStarburstVad() {
        rsVadState = RsVadState.INITIALIZING;
        vadInitRetryCount = 0;
        int generation = ++vadInitGeneration;
        initStarburstVadInternal(generation);
    }

    private void initStarburstVadInternal(int generation) {
        // 检查初始化是否被新的调用取消
        if (generation != vadInitGeneration) {
            return;
        }

        // 检查 RSVad 类是否可用（用户可选择不引入 RSVad 库）
        try {
            // Only probes for the class. If RSVad is absent, the state becomes UNAVAILABLE and,
            // unlike a failed init, no retry is scheduled.
            Class.forName("com.obmetor.rsvad.RSVad");
        } catch (ClassNotFoundException e) {
            rsVadState = RsVadState.UNAVAILABLE;
            SobLog.d(TAG, "RSVad库未引入，跳过初始化");
            return;
        }

        // Rebuilt on every attempt from the latest customVadConfig, and pushed to the recorder
        // even if RSVad.init then fails.
        Config config = buildRsvadConfig(customVadConfig);
        applyRecorderVadConfig(config);
        try {
            RSVad.init(mContext, "YOUR_RSVAD_SECRET_KEY", config, new InitCallback() {
                @Override
                public void onFailure(int i, String s) {
                    // Failures reported by RSVad go through the same generation check and backoff
                    // as exceptions thrown by the call itself.
                    handleVadInitFailure(generation, i, s);
                }

                @Override
                public void onSuccess(int sceneType, Object info) {
                    // 检查初始化是否被新的调用取消
                    if (generation != vadInitGeneration) {
                        return;
                    }
                    // Only a success from the current generation marks READY; from then on
                    // setVadConfig forwards changes to RSVad directly.
                    rsVadState = RsVadState.READY;
                    vadInitRetryCount = 0;
                    SobLog.d(TAG, "vad init success");
                }
            });
        } catch (Throwable e) {
            // Throwable covers errors as well as exceptions thrown from RSVad.init. They are
            // reported with code -1 and retried like a callback failure.
            handleVadInitFailure(generation, -1, e.getMessage());
        }
    }

    /**
     * 动态修改VAD配置。
     *
     * 调用时机：
     * - 在 RSVad 初始化完成前调用时，只保存配置，待初始化时使用
     * - 未引入 RSVad 依赖时，RSVad 不可用，但录制器配置仍会更新
     */
    public void setVadConfig(VadConfig config) {
        // Stored first, so a call made while RSVad is not ready is picked up by the next init
        // attempt. Passing null returns every field to its default.
        this.customVadConfig = config;

        // 构建最终配置（用户值与默认值合并）
        Config rsvadConfig = buildRsvadConfig(config);
        // The recorder is updated even while RSVad is unavailable or still initializing.
        applyRecorderVadConfig(rsvadConfig);

        // 只有在初始化完成后才应用新配置
        if (!isVadInitialized()) {
            // While INITIALIZING, or UNAVAILABLE during a retry wait, the new values reach RSVad
            // only through the next RSVad.init.
            return;
        }

        // 应用配置
        try {
            // A failure here is only logged: the state stays READY and customVadConfig keeps the
            // new value.
            RSVad.setConfig(rsvadConfig);
        } catch (Throwable e) {
            SobLog.d(TAG, "RSVad.setConfig failed: " + e.getMessage());
        }
    }

    public boolean isVadInitialized() {
        return rsVadState == RsVadState.READY;
    }

    public void setA2dpManager(BaseA2dpManager a2dpManager) {
        SobLog.d(TAG, "a2dp manager ==> " + a2dpManager);
        this.mA2dpManager = a2dpManager;
    }

    /**
     * Lazily creates and caches a SecondA2dpManager, which a later setA2dpManager call replaces.
     */
    public BaseA2dpManager getA2dpManager() {
        if (mA2dpManager == null) {
            SobLog.d(TAG, "getA2dpManager ==> default, Please setA2dpManager first");
            mA2dpManager = new SecondA2dpManager();
        }
        return mA2dpManager;
    }

    public void setAudioRecorder(BaseAudioRecorder recorder) {
        baseAudioRecorder = recorder;
    }

    /**
     * Unlike the A2DP and image defaults, this fallback is not cached: each call asks
     * StarburstAudioRecorder.getInstance with the current mContext, which is null before init.
     */
    public BaseAudioRecorder getAudioRecorder() {
        if (baseAudioRecorder == null) {
            return StarburstAudioRecorder.getInstance(mContext);
        }
        return baseAudioRecorder;
    }

    public void setOpusEncoder(BaseOpusEncoder opusEncoder) {
        this.baseOpusEncoder = opusEncoder;
    }

    /**
     * Has no default and returns null until setOpusEncoder is called.
     */
    public BaseOpusEncoder getOpusEncoder() {
        return baseOpusEncoder;
    }

    public void setImageConverter(BaseImageConverter converter) {
        SobLog.d(TAG, "image converter ==> " + converter);
        baseImageConverter = converter;
    }

    /**
     * Same lazy default as getA2dpManager, using DefaultImageConverter.
     */
    public BaseImageConverter getImageConverter() {
        SobLog.d(TAG, "getImageConverter ==> " + baseImageConverter);
        if (baseImageConverter == null) {
            SobLog.d(TAG, "getImageConverter ==> default, Please setImageConverter first");
            baseImageConverter = new DefaultImageConverter();
        }
        return baseImageConverter;
    }

    public void setEnableEmotionSync(boolean enable) {
        mConfig.setEnableEmotionSync(enable);
    }

    public boolean getEnableEmotionSync() {
        return mConfig.getEnableEmotionSync();
    }

    /**
     * Updates two places: the StarburstConfig flag read by getEnableTextSync, and the static
     * BleMsgManager.FEATURE_IS_SYNC_TEXT flag. The getInstance result is discarded.
     */
    public void setEnableTextSync(boolean enable) {
        SobLog.d(TAG, "setEnableTextSync ==> " + enable);
        mConfig.setEnableTextSync(enable);
        BleMsgManager.getInstance();
        BleMsgManager.FEATURE_IS_SYNC_TEXT = enable;
    }

    public boolean getEnableTextSync() {
        return mConfig.getEnableTextSync();
    }

    public void setEnableEarbudsSwitchSync(boolean enable) {
        mConfig.setEnableEarbudsSwitchSync(enable);
    }

    public boolean getEnableEarbudsSwitchSync() {
        return mConfig.getEnableEarbudsSwitchSync();
    }

    /**
     * 设置预VAD缓冲开关。
     *
     * @param enable 是否启用预VAD缓冲
     */
    public void setEnablePreVadCacheBuffer(boolean enable) {
        mConfig.setEnablePreVadCacheBuffer(enable);
    }

    public boolean getEnablePreVadCacheBuffer() {
        return mConfig.getEnablePreVadCacheBuffer();
    }

    /**
     * 设置预VAD缓冲时长（毫秒）。
     *
     * @param durationMs 缓冲时长，单位毫秒
     */
    public void setPreVadCacheBufferMs(int durationMs) {
        mConfig.setPreVadCacheBufferMs(durationMs);
    }

    public int getPreVadCacheBufferMs() {
        return mConfig.getPreVadCacheBufferMs();
    }

    /**
     * Never set directly; it mirrors min_speech_length from the most recent buildRsvadConfig,
     * which is 240 by default.
     */
    public int getVadDetectMs() {
        return mConfig.getVadDetectMs();
    }

    /**
     * Writes a static field, so the prompt is shared through StarburstConfig rather than held in
     * this instance's mConfig.
     */
    public void user_custom_prompt_init(String customPrompt) {
        StarburstConfig.customPrompt = customPrompt;
    }

    /**
     * Logs the whole map as JSON, then stores it in a static field on StarburstConfig.
     */
    public void startDebugWithConfig(HashMap<String, String> config) {
        SobLog.d(TAG, "startDebugWithConfig ==> " + new Gson().toJson(config));
        StarburstConfig.debugConfig = config;
    }

    // 是否开启a2dp
    public boolean isSupportA2dp() {
        // Any non-zero value counts as supported.
        return BluetoothConfigManager.getInstance().getConfig().audioPlay.isSupportA2dp != 0;
    }

    /**
     * Passes mContext as it stands, which is null before init.
     */
    public IStarBurstClientApi getClientApi() {
        return StarBurstClientApiImpl.getInstance(mContext);
    }
}
