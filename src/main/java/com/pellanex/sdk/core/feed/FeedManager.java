/*
 * Builds the feed content that goes to a Bluetooth device and ships it as framed files over BLE.
 * It keeps per-tag reading progress for news, joke and wallpaper tags, pulls paged content from
 * the cloud, and turns a merged feed into header and chunk packets. A device file request enters
 * handleFileUpdateReq and waits in a one-at-a-time send queue. The job then syncs the tag list and
 * either announces a cached file or builds one first: assembleTextFeed for text, or
 * getRandomUnreadWallpaper plus a download for wallpaper. Tag progress lives in mLocalState, which
 * the constructor loads once and saveLocalState writes back as JSON on the executor. Audio URL
 * maps for each text feed are staged when the feed is built and become the live maps used for A2DP
 * playback only when the device reports the download done.
 */
package com.pellanex.sdk.core.feed;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.asr.FileNameBuilder;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.a2dp.IA2dpCallback;
import com.pellanex.sdk.core.feed.bt.AudioSplitSender;
import com.pellanex.sdk.core.feed.bt.FeedBleDataUtils;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.model.AudioUrlMap;
import com.pellanex.sdk.core.feed.model.Content;
import com.pellanex.sdk.core.feed.model.ContentListResponse;
import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.core.feed.model.ImageTagState;
import com.pellanex.sdk.core.feed.model.LocalFeedState;
import com.pellanex.sdk.core.feed.model.Tag;
import com.pellanex.sdk.core.feed.model.TagListResponse;
import com.pellanex.sdk.core.feed.model.TextTagState;
import com.pellanex.sdk.core.feed.utils.CRC16Util;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.core.feed.utils.TextBinConveter;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.FileUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Feed 内容管理器（单例）
 * 核心功能：标签管理、内容分发、Feed 组装、TTS 音频请求、A2DP 控制、文件传输
 */
public class FeedManager {
    private static final String TAG = "FeedManager";

    /**
     * Both audio URL map files are placed under /feedsave/ by getFeedPathByType, unlike the feed
     * bins and images, which go under /feedcache/ and so fall under the 24-hour sweep in
     * deleteExpiredFilesInFeedCache.
     */
    private static final String NEWS_AUDIO_URL_MAP_FILE_NAME = "news_audio_url_map.json";
    private static final String JOKE_AUDIO_URL_MAP_FILE_NAME = "joke_audio_url_map.json";

    /**
     * getFeedPathByType puts the two text bins under /feedcache/. They are deleted on every
     * construction and after each confirmed download of their type, so a missing bin is what tells
     * handleFileUpdateReq to rebuild the feed.
     */
    private static final String NEWS_FEED_BIN_FILE_NAME = "news_feed.bin";
    private static final String JOKE_FEED_BIN_FILE_NAME = "joke_feed.bin";
    private static final String FEED_LOCAL_STATE_JSON_FILE_NAME = "feed_local_state.json";
    /**
     * Temporary PCM file name under /feedcache/, so a copy left behind is removed by the sweep
     * once it is more than a day old.
     */
    private static final String FEED_LOCAL_PCM_FILE_NAME = "tmp_pcm.pcm";

    private static final String WALLPAPER_IMG_BIN_FILE_NAME = "wallpaper_img.bin";
    private static final String WALLPAPER_IMG_PNG_FILE_NAME = "wallpaper_img.png";

    /**
     * Formats for per-index AIGC files: index 3 gives aigc_03.bin and aigc_03.png. An index of 100
     * or more prints all its digits, because %02d only sets a minimum width.
     */
    private static final String AIGC_IMG_BIN_NAME_FORMAT = "aigc_%02d.bin";
    private static final String AIGC_IMG_PNG_NAME_FORMAT = "aigc_%02d.png";

    /**
     * Prefix for debug PCM capture; writePcmToFile appends the begin time and .pcm to the path
     * built from this name.
     */
    public static final String DEBUG_PCM_FILE_NAME = "_debug_pcm_";

    /**
     * Returned by getTypeIntByString for a null string or one that is not in FILE_TYPE_MAP.
     */
    public static final int FILE_TYPE_INT_UNKNOWN = 0xFF;

    /**
     * The device-facing codes are single bits from 0x01 to 0x20 and are narrowed to one byte when
     * they are framed into packets or responses.
     */
    public static final int FILE_TYPE_INT_NEWS = 0x01;
    public static final int FILE_TYPE_INT_JOKE = 0x02;

    public static final int FILE_TYPE_INT_WALLPAPER = 0x04;
    public static final int FILE_TYPE_INT_WALLPAPER_PREVIEW = 0x10;

    public static final int FILE_TYPE_INT_AIGC = 0x08;
    public static final int FILE_TYPE_INT_AIGC_PREVIEW = 0x20;

    /**
     * Codes from 0x100 up do not fit in a byte. Here they only select local file paths and serve
     * as the type stored inside an AudioUrlMap, which loadAudioUrlMap checks.
     */
    public static final int FILE_TYPE_INT_NEWS_AUDIO_URL_MAP = 0x102;
    public static final int FILE_TYPE_INT_JOKE_AUDIO_URL_MAP = 0x103;

    public static final int FILE_TYPE_INT_FEED_LOCAL_STATE_JSON = 0x104;

    public static final int FILE_TYPE_INT_FEED_LOCAL_PCM = 0x105;

    /**
     * The wallpaper PNG path is where a downloaded wallpaper is requested to go. The AIGC PNG path
     * is indexed the same way as the AIGC bin.
     */
    public static final int FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG = 0x100;
    public static final int FILE_TYPE_INT_AIGC_ORIGIN_PNG = 0x101;

    /**
     * In this class, only writePcmToFile uses this code, to get the debug PCM base path.
     */
    public static final int FILE_TYPE_INT_DEBUG_PCM = 0x2766;

    /**
     * For news and joke these strings go out as the type field of content requests. They must
     * equal the literal "news", "joke" and "wallpaper" used in updateLocalTags and
     * getTextTagStatesByType, or tags would be filed under the wrong list.
     */
    private static final String FILE_TYPE_STRING_NEWS = "news";
    private static final String FILE_TYPE_STRING_JOKE = "joke";
    private static final String FILE_TYPE_STRING_WALLPAPER_PREVIEW = "wallpaper_preview";
    private static final String FILE_TYPE_STRING_AIGC_PREVIEW = "aigc_preview";
    private static final String FILE_TYPE_STRING_WALLPAPER = "wallpaper";
    private static final String FILE_TYPE_STRING_AIGC = "aigc";

    /**
     * Used as the page size of every text page request. It is also the count at which
     * updateTextTagReadState wraps a tag's currentPageReadCount back to zero.
     */
    private static final int DEFAULT_PAGE_SIZE = 25;                // 每页默认条数
    /**
     * 3,600,000 ms; needSyncTags compares it against the stored last sync time.
     */
    private static final long TAG_SYNC_INTERVAL = 1 * 60 * 60 * 1000; // 标签同步间隔：1小时

    /**
     * Maps only the six device-facing codes. The audio map, state, PCM, debug and origin PNG codes
     * are absent, so getTypeStringByInt gives unknown for them and getTypeIntByString can never
     * return them.
     */
    private static final Map<Integer, String> FILE_TYPE_MAP = new HashMap<>();

    static {
        FILE_TYPE_MAP.put(FILE_TYPE_INT_NEWS, FILE_TYPE_STRING_NEWS);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_JOKE, FILE_TYPE_STRING_JOKE);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_WALLPAPER, FILE_TYPE_STRING_WALLPAPER);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_WALLPAPER_PREVIEW, FILE_TYPE_STRING_WALLPAPER_PREVIEW);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_AIGC, FILE_TYPE_STRING_AIGC);
        FILE_TYPE_MAP.put(FILE_TYPE_INT_AIGC_PREVIEW, FILE_TYPE_STRING_AIGC_PREVIEW);
    }

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to threads that skip the lock.
     */
    private static volatile FeedManager sInstance;

    /**
     * Holds the application context, so the long-lived singleton does not keep an Activity alive.
     */
    private final Context mContext;

    /**
     * One Gson is shared by network callbacks, executor tasks and the caller's thread; Gson
     * instances are thread-safe.
     */
    private final Gson mGson = new Gson(); // 全局Gson实例

    /**
     * The core size is 2 and the maximum is 4, but a ThreadPoolExecutor with an unbounded
     * LinkedBlockingQueue never grows past its core size. At most two tasks therefore run at once
     * and the rest wait in the queue. It runs text assembly loops, state saves and the cache
     * sweep.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()); // 线程池
    /**
     * Shared by the feed shuffle and by the wallpaper tag and item picks; java.util.Random is
     * thread-safe, though calls from several threads contend.
     */
    private final Random mRandom = new Random(); // 随机数生成器

    /**
     * Both values are subtracted from the BLE message MTU to size chunk payloads.
     * HEADER_CRC_LENGTH equals the fixed bytes buildFilePackets adds to each chunk: command 1,
     * total 4, index 4, length 4 and CRC 2.
     */
    private final static int OUTER_HEADER_LENGTH = 10;
    private final static int HEADER_CRC_LENGTH = 15;

    /**
     * Holds all tag read progress. loadLocalState falls back to an empty state, and the field is
     * never set back to null, so it is non-null after construction. It is changed from network and
     * executor threads and serialized whole by saveLocalState.
     */
    private LocalFeedState mLocalState; // 本地状态缓存

    /**
     * 文件大小上限
     */
    private static final int MAX_FILE_SIZE = Integer.MAX_VALUE;

    /**
     * Order matters here. The state is loaded first so mLocalState exists before anything else
     * runs. The saved audio maps are then restored so A2DP lookups work for a feed sent in an
     * earlier run. Last, the cached news and joke bins are removed so the next device request
     * rebuilds them. All of this file work runs on the caller's thread, inside getInstance's lock.
     */
    private FeedManager(Context context) {
        mContext = context.getApplicationContext();
        loadLocalState();
        SobLog.d(TAG, "loadAudioUrlMap begin...");
        loadAudioUrlMap(FILE_TYPE_INT_NEWS_AUDIO_URL_MAP);
        loadAudioUrlMap(FILE_TYPE_INT_JOKE_AUDIO_URL_MAP);
        SobLog.d(TAG, "loadAudioUrlMap end...");
        SobLog.d(TAG, "deleteExpiredFilesInFeedCache begin...");
        deleteExpiredFilesInFeedCache();
        SobLog.d(TAG, "deleteExpiredFilesInFeedCache end...");
    }

    /**
     * The context taken from StarBurstSdk must be non-null, because the constructor calls
     * getApplicationContext on it. After release clears sInstance, the next call builds a fresh
     * instance that reloads state and maps from disk.
     */
    public static FeedManager getInstance() {
        if (sInstance == null) {
            synchronized (FeedManager.class) {
                if (sInstance == null) {
                    sInstance = new FeedManager(StarBurstSdk.getInstance().getSdkContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads only the live maps, which handleDownDoneRsp and loadAudioUrlMap replace. Any other
     * file type, including the audio map codes themselves, gives null.
     */
    public String getAudioUrl(int fileType, String contentId) {
        if (fileType == FILE_TYPE_INT_NEWS) {
            return mNewsAudioUrlMap.getUrl(contentId);
        } else if (fileType == FILE_TYPE_INT_JOKE) {
            return mJokeAudioUrlMap.getUrl(contentId);
        } else {
            return null;
        }
    }

    /**
     * Staging maps are filled when a news or joke bin is built in handleFileUpdateReq and cleared
     * when building fails. They move into the live fields only when the device confirms the
     * download, so getAudioUrl keeps answering for the feed the device last received.
     */
    AudioUrlMap tmpNewsAudioUrlMap = new AudioUrlMap();
    AudioUrlMap tmpJokeAudioUrlMap = new AudioUrlMap();

    /**
     * Live maps read by getAudioUrl. They are public and replaced by plain reference assignment,
     * with no lock around reads or swaps.
     */
    public AudioUrlMap mNewsAudioUrlMap = new AudioUrlMap();
    public AudioUrlMap mJokeAudioUrlMap = new AudioUrlMap();

    /**
     * Maps each content id in the feed to its audio URL. A fileType other than news or joke leaves
     * the map type unset, and an empty feed gives an empty map. When an id appears twice, the
     * later entry's URL wins, because HashMap.put overwrites.
     */
    final AudioUrlMap generateAudioUrlMap(int fileType, List<ContentWithTag> feedContent) {
        AudioUrlMap tmpAudioUrlMap = new AudioUrlMap();
        if (fileType == FILE_TYPE_INT_NEWS) {
            tmpAudioUrlMap.setType(FILE_TYPE_INT_NEWS_AUDIO_URL_MAP);
        } else if (fileType == FILE_TYPE_INT_JOKE) {
            tmpAudioUrlMap.setType(FILE_TYPE_INT_JOKE_AUDIO_URL_MAP);
        }
        HashMap<String, String> tmpUrlMap = new HashMap<>();
        for (ContentWithTag contentWithTag : feedContent) {
            tmpUrlMap.put(contentWithTag.getContent().getId(), contentWithTag.getContent().getAudioUrl());
        }
        tmpAudioUrlMap.setUrlMap(tmpUrlMap);
        return tmpAudioUrlMap;
    }

    /**
     * Falls back to unknown for any code missing from FILE_TYPE_MAP; for example, 0x102 gives
     * unknown.
     */
    public static String getTypeStringByInt(int type) {
        String result = FILE_TYPE_MAP.get(type);
        if (result != null) {
            return result;
        } else {
            return "unknown";
        }
    }

    /**
     * Linear reverse search over the six entries: aigc_preview returns 0x20, and any other
     * unmatched string returns 0xFF.
     */
    public static int getTypeIntByString(String type) {
        if (type == null) return FILE_TYPE_INT_UNKNOWN;

        for (Map.Entry<Integer, String> entry : FILE_TYPE_MAP.entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey();
            }
        }
        return FILE_TYPE_INT_UNKNOWN;
    }

    /**
     * True only for the two full image codes, not for their preview codes 0x10 and 0x20.
     */
    private static boolean isImageType(int fileType) {
        return fileType == FILE_TYPE_INT_WALLPAPER || fileType == FILE_TYPE_INT_AIGC;
    }

    private static boolean isTextType(int fileType) {
        return fileType == FILE_TYPE_INT_NEWS || fileType == FILE_TYPE_INT_JOKE;
    }

    // ==================== 内部类 ====================

    /**
     * 单页内容拉取回调
     */
    public interface ContentListResponseCallback {
        /**
         * The parsed page can be null, for example when Gson parses an empty body, so
         * implementations must check it. A failure carries only a message.
         */
        void onSuccess(ContentListResponse response);
        void onFailure(String errorMsg);
    }

    /**
     * Feed 组装回调
     */
    public interface TextFeedCallback {
        void onSuccess(List<ContentWithTag> feedContent);
        /**
         * reason is 1 for bad arguments or when the type has no tags, and 255 when tag sync fails
         * or nothing was fetched. handleFileUpdateReq sends it to the device as a byte, so 255
         * goes out as 0xFF.
         */
        void onFailure(String errorMsg, int fileType, int reason);
    }

    /**
     * 壁纸请求回调
     */
    public interface WallpaperCallback {
        /**
         * Delivers the chosen content's id together with its wallpaper URL, which has already been
         * checked to be non-null.
         */
        void onSuccess(String contentId, String wallpaperUrl);
        void onFailure(String errorMsg);
    }

    /**
     * 内容列表回调
     */
    public interface ContentListCallback {
        void onSuccess(List<ContentWithTag> resultList);
        void onFailure(String errorMsg);
    }

    /**
     * 标签同步回调
     */
    public interface TagSyncCallback {
        /**
         * Receives the shared mLocalState object itself, not a copy, so changes made by the
         * callback affect the manager's state.
         */
        void onSuccess(LocalFeedState localState);
        void onFailure(String errorMsg);
    }

    // ==================== Protected C端数据请求与组装 ====================

    private void asyncPullTagContent(final String type, final String tagId, final int pageNum,
                                     final int pageSize, final ContentListResponseCallback callback)
    {
        // Fetches one page for one tag. It first obtains auth info, then POSTs a JSON body holding
        // the type, tag id, page number and size plus the configured wallpaper width and height.
        // Every outcome goes back through callback: missing auth, a body build error, an HTTP
        // status, a network error or a synchronous exception.
        try {
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    // A null auth result is handled like a load failure, so the request is never
                    // sent without the common auth headers.
                    if (authInfoRes == null) {
                        SobLog.d(TAG, "拉取内容失败：鉴权信息为空");
                        callback.onFailure("鉴权信息为空");
                        return;
                    }

                    // 构建请求体
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("type", type);
                        jsonBody.put("tagId", tagId);
                        // Width and height come from the device's Bluetooth config and are sent
                        // for every type, text included. If the config or its wallpaper part is
                        // missing, the exception is caught just below and reported as a body build
                        // failure.
                        jsonBody.put("width", BluetoothConfigManager.getInstance().getConfig().wallpaper.originalWidth);
                        jsonBody.put("height", BluetoothConfigManager.getInstance().getConfig().wallpaper.originalHeight);
                        jsonBody.put("pageNum", pageNum);
                        jsonBody.put("pageSize", pageSize);
                    } catch (Exception e) {
                        callback.onFailure("构建 JSON 请求体失败：");
                        return;
                    }

                    // 发起 POST 请求
                    OkHttpUtils.postString()
                            .url(NetworkConstants.getFeedContentUrl())
                            .addCommonHeaders(authInfoRes)
                            .addPpeHeadersIfNeeded()
                            .mediaType(MediaType.parse("application/json; charset=utf-8"))
                            .content(jsonBody.toString())
                            .build()
                            .execute(new Callback() {
                                @Override
                                public Object parseNetworkResponse(Response response, int id) throws IOException {
                                    // A page counts as success only with a 2xx status and a body.
                                    // The JSON is parsed and handed to the caller right here, and
                                    // the null return leaves onResponse nothing to do.
                                    if (response.isSuccessful() && response.body() != null) {
                                        String json = response.body().string();
                                        ContentListResponse result = mGson.fromJson(json, ContentListResponse.class);
                                        callback.onSuccess(result);
                                    } else {
                                        SobLog.d(TAG, "拉取内容失败：状态码=" + response.code());
                                        callback.onFailure("状态码=" + response.code());
                                        // On a 401, failure is reported first and then the auth
                                        // info used for this request is passed to
                                        // AuthInfoManager.tokenError.
                                        if (response.code() == 401) {
                                            AuthInfoManager.tokenError(mContext, authInfoRes);
                                        }
                                    }
                                    return null;
                                }
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    // Transport errors are logged with their stack and reported
                                    // with the exception message, which may itself be null.
                                    ExceptionLogger.logException(e, new StringBuilder("拉取内容异常: "), TAG);
                                    callback.onFailure(e.getMessage());
                                }

                                @Override
                                public void onResponse(Object response, int id) {
                                    // 不再使用（因为已经重写了 parseNetworkResponse）
                                }
                            });
                }

                @Override
                public void onLoadFailed() {
                    SobLog.d(TAG, "拉取内容失败：获取鉴权信息失败");
                    callback.onFailure("获取鉴权信息失败");
                }
            });
        } catch (Exception e) {
            // This catch only covers exceptions thrown while starting the auth lookup on the
            // calling thread. Errors raised later inside the callbacks do not reach it.
            SobLog.d(TAG, "拉取内容异常: " + e.getMessage());
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * 分批拉取标签内容
     */
    public void pullTextTagContent(String type, TextTagState tagState, int neededCount,
                                   ContentListCallback callback)
    {
        // Requests all needed pages at once and merges them into resultList under its lock.
        // completedPages counts pages that are finished, and checkAllPagesCompleted fires the
        // callback when the count reaches totalPages. For example, readPageNum 2 and neededCount
        // 30 give totalPages ceil(30/25) = 2, so pages 3 and 4 are requested at the same time.
        List<ContentWithTag> resultList = new ArrayList<>();

        // Zero or a negative need answers at once with an empty list and sends no request.
        if (neededCount <= 0) {
            callback.onSuccess(resultList);
            return;
        }

        // Paging resumes right after the last page recorded for this tag; a recorded page of 0
        // starts at page 1.
        int startPageNum = tagState.getReadPageNum() + 1;
        int totalPages = (int) Math.ceil((double) neededCount / DEFAULT_PAGE_SIZE);

        SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() + "内容：需" + neededCount +
                "条，从第" + startPageNum + "页开始，共" + totalPages + "页");

        // A one-element array lets the anonymous callbacks increment the counter; every read and
        // write of it happens while holding resultList.
        final int[] completedPages = {0};

        for (int i = 0; i < totalPages; i++) {
            int currentPage = startPageNum + i;
            asyncPullTagContent(type, tagState.getTag().getTagId(), currentPage, DEFAULT_PAGE_SIZE,
                    new ContentListResponseCallback() {
                        @Override
                        public void onSuccess(ContentListResponse response) {
                            // Pages may return in any order and on different threads, so all
                            // merging, state updates and counting happen while holding resultList.
                            synchronized (resultList) {
                                // 若缓存已足够，直接跳过
                                if (resultList.size() >= neededCount) {
                                    completedPages[0]++;
                                    checkAllPagesCompleted(completedPages[0], totalPages, resultList, callback);
                                    return;
                                }

                                // A failed or empty page still counts as completed further down,
                                // so one bad page does not hold back the callback; it just adds no
                                // items.
                                if (response != null && response.isSuccess()) {
                                    ContentListResponse.TagContentGroup firstGroup = response.getFirstTagContent();
                                    if (firstGroup != null && firstGroup.getContents() != null && !firstGroup.getContents().isEmpty()) {
                                        // 云端日期变化：重置标签状态
                                        if (!TextUtils.equals(firstGroup.getDate(), tagState.getCloudUpdateDate())) {
                                            // A page date different from the one stored for the
                                            // tag means the cloud list changed. The stored date
                                            // and total are replaced, the tag's progress is reset,
                                            // and page 1 is fetched again instead of using this
                                            // page's items.
                                            SobLog.d(TAG, "标签" + tagState.getTag().getTagId() + "云端已更新，重置读取状态");
                                            tagState.setCloudUpdateDate(firstGroup.getDate());
                                            tagState.setTotalCount(firstGroup.getTotal());
                                            tagState.resetState();

                                            // 从新状态的第一页重新拉取
                                            asyncPullTagContent(type, tagState.getTag().getTagId(), 1, DEFAULT_PAGE_SIZE,
                                                    new ContentListResponseCallback() {
                                                        @Override
                                                        public void onSuccess(ContentListResponse retryResponse) {
                                                            synchronized (resultList) {
                                                                // The retry page is merged the same way as a normal
                                                                // page. Whichever page triggered the reset, the tag
                                                                // records page 1 as its last read page.
                                                                if (retryResponse != null && retryResponse.isSuccess()) {
                                                                    ContentListResponse.TagContentGroup retryGroup = retryResponse.getFirstTagContent();
                                                                    if (retryGroup != null && !retryGroup.getContents().isEmpty()) {
                                                                        List<Content> retryContents = retryGroup.getContents();
                                                                        // Takes only what is still missing: with 30 needed,
                                                                        // 12 already merged and 25 returned, min(25, 18)
                                                                        // gives 18 items.
                                                                        int needCount = Math.min(retryContents.size(), neededCount - resultList.size());
                                                                        List<Content> sub = retryContents.subList(0, needCount);

                                                                        for (Content content : sub) {
                                                                            resultList.add(new ContentWithTag(
                                                                                    content,
                                                                                    tagState.getTag().getTagId(),
                                                                                    tagState.getTag().getTagName()
                                                                            ));
                                                                        }

                                                                        tagState.setReadPageNum(1);
                                                                        tagState.setCurrentPageReadCount(needCount);
                                                                        tagState.setTotalCount(retryGroup.getTotal());
                                                                    }
                                                                }
                                                                // The retry's success or failure counts as the
                                                                // completion of the page that triggered it, which
                                                                // returned early without counting itself.
                                                                completedPages[0]++;
                                                                checkAllPagesCompleted(completedPages[0], totalPages, resultList, callback);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(String errorMsg) {
                                                            synchronized (resultList) {
                                                                completedPages[0]++;
                                                                checkAllPagesCompleted(completedPages[0], totalPages, resultList, callback);
                                                            }
                                                        }
                                                    });
                                            return; // 避免重复进入 completedPages++
                                        }

                                        // 正常分页拉取
                                        List<Content> contents = firstGroup.getContents();
                                        // Caps this page at the remaining need. With neededCount
                                        // 30, nothing merged yet and 25 items on the page, min(25,
                                        // 30) gives 25; the other page then contributes at most 5.
                                        int needCount = Math.min(contents.size(), neededCount - resultList.size());
                                        List<Content> sub = contents.subList(0, needCount);

                                        for (Content content : sub) {
                                            resultList.add(new ContentWithTag(
                                                    content,
                                                    tagState.getTag().getTagId(),
                                                    tagState.getTag().getTagName()
                                            ));
                                        }

                                        // Position is recorded per response, so with parallel
                                        // pages the stored readPageNum belongs to the page whose
                                        // response was merged last.
                                        tagState.setReadPageNum(currentPage);
                                        tagState.setCurrentPageReadCount(needCount);
                                        // The cloud's total for the tag is refreshed on every
                                        // page, so the remaining count used by assembleTextFeed
                                        // follows the latest response.
                                        tagState.setTotalCount(firstGroup.getTotal());
                                    } else {
                                        SobLog.d(TAG, "标签" + tagState.getTag().getTagId() + "第" + currentPage + "页无内容");
                                    }
                                } else {
                                    SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() + "第" + currentPage + "页失败");
                                }
                                // Counted for a successful page, an empty page and an unsuccessful
                                // response alike, so each page request adds exactly one on this
                                // path.
                                completedPages[0]++;
                                checkAllPagesCompleted(completedPages[0], totalPages, resultList, callback);
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            // A transport or auth failure for one page is logged with its page
                            // number and counted, so the other pages can still complete the
                            // callback.
                            SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() + "第" + currentPage + "页失败: " + errorMsg);
                            synchronized (resultList) {
                                completedPages[0]++;
                                checkAllPagesCompleted(completedPages[0], totalPages, resultList, callback);
                            }
                        }
                    });
        }
    }

    /**
     * 检查所有页是否完成，完成后回调
     */
    private void checkAllPagesCompleted(int completedPages, int totalPages,
                                        List<ContentWithTag> resultList, ContentListCallback callback)
    {
        // Fires only when the count equals totalPages exactly, so it runs once as long as each
        // page adds one. The list passed on is the same object the page callbacks write into.
        if (completedPages == totalPages) {
            callback.onSuccess(resultList);
        }
    }

    /**
     * 执行一次完整的 Feed 组装流程：
     * 1. 同步标签（检测云端更新）
     * 2. 计算每个标签应拉取的条数（平均分配）
     * 3. 多线程拉取内容
     * 4. 合并内容并 shuffle，回调监听者
     *
     * @param fileType        Feed 类型（1=新闻，2=段子）
     * @param deviceWantTotal 设备需要的总条数（平均分配到各标签）
     * @param callback        组装结果回调（监听者实现）
     */
    public void assembleTextFeed(final int fileType,
                                 final int deviceWantTotal,
                                 final TextFeedCallback callback)
    {
        // Only news and joke are accepted. Any other type, or a total of zero or less, fails with
        // reason 1 before any network call.
        if ((fileType != FILE_TYPE_INT_NEWS && fileType != FILE_TYPE_INT_JOKE) || deviceWantTotal <= 0) {
            if (callback != null) {
                callback.onFailure("参数错误：类型为空或总条数<=0", fileType, 1);
            }
            return;
        }
        // For the accepted codes this is news or joke; it selects the tag states and goes into
        // every page request.
        final String typeStr = getTypeStringByInt(fileType);
        // Tags are synced before every assembly, so each build starts with one tag-list request
        // and works on merged, current tag states.
        syncTagList(new TagSyncCallback() {
            @Override
            public void onSuccess(LocalFeedState localState) {
                // Read after the sync has merged the cloud tags into mLocalState, so removed tags
                // are gone and new tags are present with fresh state.
                List<TextTagState> tagStates = getTextTagStatesByType(typeStr);
                if (tagStates == null || tagStates.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure(typeStr + "无可用标签，无法组装Feed", fileType, 1);
                    }
                    return;
                }
                int tagCount = tagStates.size();
                // Splits the total evenly and rounds up. 10 wanted over 3 tags gives 10 / 3 + 1 =
                // 4 per tag, so the tags together may supply up to 12, more than deviceWantTotal.
                int maxPerTag = deviceWantTotal / tagCount + (deviceWantTotal % tagCount > 0 ? 1 : 0);
                SobLog.d(TAG, "组装" + typeStr + "Feed：设备需" + deviceWantTotal + "条，标签数" + tagCount + "，每标签最多" + maxPerTag + "条");

                // 线程池异步拉取
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<ContentWithTag> totalFeed = new ArrayList<>();
                        // Each tag adds exactly one to completedTags, whether it is skipped, fails
                        // or succeeds, always under the totalFeed lock. finishAssembly runs once,
                        // when the count reaches tagCount.
                        final int[] completedTags = {0};

                        for (final TextTagState tagState : tagStates) {
                            // Pulls for earlier tags usually finish after the loop moves on, so
                            // this unlocked size check often sees only part of the results.
                            if (totalFeed.size() >= deviceWantTotal) {
                                synchronized (totalFeed) {
                                    completedTags[0]++;
                                    if (completedTags[0] == tagCount) {
                                        finishAssembly(totalFeed, deviceWantTotal, fileType, typeStr, callback);
                                    }
                                }
                                continue;
                            }
                            // Asks each tag for the smaller of its unread remainder and the
                            // per-tag cap. A total of 40 with 38 read and a cap of 4 gives 2. A
                            // tag whose read count has reached its total gives 0 and is skipped.
                            int tagNeed = Math.min(tagState.getTotalCount() - tagState.getReadCount(), maxPerTag);
                            if (tagNeed <= 0) {
                                SobLog.d(TAG, typeStr + "标签" + tagState.getTag().getTagId() + "已读取" + tagState.getReadCount() + "条，共" + tagState.getTotalCount() + "条，不拉取");
                                synchronized (totalFeed) {
                                    completedTags[0]++;
                                    if (completedTags[0] == tagCount) {
                                        finishAssembly(totalFeed, deviceWantTotal, fileType, typeStr, callback);
                                    }
                                }
                                continue;
                            }

                            // 调用标签内容拉取
                            pullTextTagContent(typeStr, tagState, tagNeed, new ContentListCallback() {
                                @Override
                                public void onSuccess(List<ContentWithTag> resultList) {
                                    // Merges the tag's items and advances its readCount by the
                                    // number received before counting the tag as done, all under
                                    // the feed lock.
                                    synchronized (totalFeed) {
                                        if (resultList != null && !resultList.isEmpty()) {
                                            int getNum = resultList.size();
                                            // subList(0, getNum) covers the whole list, so every
                                            // returned item is added.
                                            totalFeed.addAll(resultList.subList(0, getNum));
                                            updateTextTagReadState(tagState, getNum);
                                        }
                                        completedTags[0]++;
                                        if (completedTags[0] == tagCount) {
                                            finishAssembly(totalFeed, deviceWantTotal, fileType, typeStr, callback);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg) {
                                    SobLog.d(TAG, "拉取标签" + tagState.getTag().getTagId() + "内容失败: " + errorMsg);
                                    synchronized (totalFeed) {
                                        completedTags[0]++;
                                        if (completedTags[0] == tagCount) {
                                            finishAssembly(totalFeed, deviceWantTotal, fileType, typeStr, callback);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // When the sync fails, no tags are pulled and the caller gets reason 255.
            @Override
            public void onFailure(String errorMsg) {
                if (callback != null) {
                    callback.onFailure("标签同步失败，无法组装Feed：" + errorMsg, fileType, 255);
                }
            }

        });
    }

    /**
     * 组装完成：Shuffle + 回调监听者
     */
    private void finishAssembly(List<ContentWithTag> totalFeed, int deviceWantTotal, int fileType, String typeStr, TextFeedCallback callback) {
        // An empty result fails with reason 255 and skips the state save.
        if (totalFeed.isEmpty()) {
            if (callback != null) {
                callback.onFailure(typeStr + "无可用内容，无法组装Feed", fileType, 255);
            }
            return;
        }
        // 乱序
        Collections.shuffle(totalFeed, mRandom);
        SobLog.d(TAG, "组装" + typeStr + "Feed完成：实际条数=" + totalFeed.size() + "（需求" + deviceWantTotal + "条）");
        // 回调监听者
        if (callback != null) {
            callback.onSuccess(totalFeed);
        }
        // Runs after the callback returns and only queues the write, persisting the read counts
        // that assembleTextFeed advanced for this feed.
        saveLocalState();
    }

    // 随机获取一张当前可读取的壁纸
    public void getRandomUnreadWallpaper(WallpaperCallback callback) {
        // Syncs tags first, then picks uniformly among wallpaper tags that still have unread
        // items. It requests page 1 of that tag with a page size of 1000 and returns one random
        // item from that page.
        syncTagList(new TagSyncCallback() {
            @Override
            public void onSuccess(LocalFeedState localState) {
                List<ImageTagState> wallpaperTagStates = localState.getWallpaperTagStates();

                if (wallpaperTagStates == null || wallpaperTagStates.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure("无可用壁纸标签");
                    }
                    return;
                }

                List<ImageTagState> unreadTags = new ArrayList<>();
                for (ImageTagState state : wallpaperTagStates) {
                    // A tag counts as unread only when its total is positive and its readCount is
                    // below that total.
                    if (state.getReadCount() < state.getTotalCount() && state.getTotalCount() > 0) {
                        unreadTags.add(state);
                    }
                }

                if (unreadTags.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure("所有壁纸标签已读取完毕，等待云端更新");
                    }
                    return;
                }

                // nextInt(size) yields an index from 0 to size - 1, so every unread tag is equally
                // likely to be picked.
                ImageTagState randomTag = unreadTags.get(mRandom.nextInt(unreadTags.size()));
                SobLog.d(TAG, "随机选择壁纸标签：" + randomTag.getTag().getTagId() +
                        "（已读" + randomTag.getReadCount() + "/" + randomTag.getTotalCount() + "条）");

                int startPage = 1;

                // Only page 1 is requested, so the pick comes from whatever the cloud returns for
                // that page at a size of 1000.
                asyncPullTagContent("wallpaper", randomTag.getTag().getTagId(), startPage, 1000,
                        new ContentListResponseCallback() {
                            @Override
                            public void onSuccess(ContentListResponse response) {
                                if (response != null && response.isSuccess()) {
                                    ContentListResponse.TagContentGroup tagGroup = response.getFirstTagContent();
                                    if (tagGroup != null && tagGroup.getContents() != null && !tagGroup.getContents().isEmpty()) {
                                        List<Content> contents = tagGroup.getContents();
                                        if (contents != null && !contents.isEmpty()) {
                                            int randomIndex = mRandom.nextInt(contents.size()); // 随机索引
                                            Content randomContent = contents.get(randomIndex); // 随机选中的壁纸内容
                                            // An item without a wallpaper URL fails the whole
                                            // request; no other item is tried.
                                            if (randomContent.getWallpaperUrl() == null) {
                                                if (callback != null) {
                                                    callback.onFailure("壁纸标签" + randomTag.getTag().getTagId() + "第" + startPage + "页第" + randomIndex + "//" + contents.size() + "条内容无壁纸URL");
                                                }
                                                return;
                                            } else {
                                                // The state is saved before the caller learns the
                                                // result; the write itself happens later on the
                                                // executor.
                                                saveLocalState();
                                                if (callback != null) {
                                                    SobLog.d(TAG, "随机选择壁纸内容索引：" + randomIndex + "（总" + contents.size() + "条）");
                                                    SobLog.d(TAG, "随机选择壁纸内容：" + randomContent.getId() + "（" + randomContent.getWallpaperUrl() + "）");
                                                    callback.onSuccess(randomContent.getId(), randomContent.getWallpaperUrl());
                                                }
                                            }
                                        } else {
                                            // 该页无内容
                                            if (callback != null) {
                                                callback.onFailure("壁纸标签" + randomTag.getTag().getTagId() + "第" + startPage + "页无内容");
                                            }
                                            return;
                                        }
                                    } else {
                                        SobLog.d(TAG, "壁纸标签" + randomTag.getTag().getTagId() + "第" + startPage + "页无内容");
                                        // 该页无内容
                                        if (callback != null) {
                                            callback.onFailure("壁纸标签" + randomTag.getTag().getTagId() + "第" + startPage + "页无内容");
                                            // The return sits inside the null check, but the
                                            // method ends here either way.
                                            return;
                                        }
                                    }
                                } else {
                                    SobLog.d(TAG, "拉取壁纸标签" + randomTag.getTag().getTagId() + "第" + startPage + "页失败");
                                    // 第一页也失败了
                                    if (callback != null) {
                                        callback.onFailure("拉取壁纸标签" + randomTag.getTag().getTagId() + "第" + startPage + "页失败");
                                        return;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                // Auth, HTTP and transport failures from the page request pass
                                // through with the raw message, without the wallpaper prefix used
                                // for sync failures.
                                TaggedLogger.logWithTag("拉取壁纸内容失败: ", errorMsg, TAG);
                                if (callback != null) {
                                    callback.onFailure(errorMsg);
                                }
                            }
                        });
            }

            @Override
            public void onFailure(String errorMsg) {
                if (callback != null) {
                    callback.onFailure("标签同步失败，无法获取壁纸：" + errorMsg);
                }
            }
        });
    }

    // ==================== 标签管理 ====================

    /**
     * 同步标签列表（从云端获取最新标签）
     * 网络请求通过 OkHttpUtils + AuthInfoManager 的 Authorization 封装 + 异步回调
     *
     * @param callback 同步结果回调（监听者实现）
     */
    public void syncTagList(final TagSyncCallback callback) {
        // Gets auth info and POSTs to the tag URL. After a successful parse it merges the cloud
        // tags into mLocalState, stamps the sync time and queues a save before calling back. Every
        // other outcome reports a failure message.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                OkHttpUtils.post()
                        .url(NetworkConstants.getFeedTagUrl())
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded()
                        .build()
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws IOException {
                                if (response.isSuccessful() && response.body() != null) {
                                    // 解析云端返回的 JSON
                                    String json = response.body().string();

                                    // 1. 解析响应
                                    TagListResponse tagListResponse = mGson.fromJson(json, TagListResponse.class);
                                    if (tagListResponse.isSuccess()) {
                                        // 2. 更新本地标签
                                        updateLocalTags(tagListResponse);
                                        // The sync time is stored as a decimal string of
                                        // NTP-adjusted milliseconds; needSyncTags reads it back
                                        // with Long.parseLong.
                                        mLocalState.setLastTagSyncTime(String.valueOf(NtpTimeSync.getAdjustedTime()));
                                        // saveLocalState only queues the write, so the callback
                                        // below can run before the new state reaches disk.
                                        saveLocalState();

                                        // 3. 回调成功
                                        if (callback != null) {
                                            callback.onSuccess(mLocalState);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailure("云端响应失败：" + tagListResponse.getMsg());
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onFailure("网络请求失败，状态码：" + response.code());
                                        if (response.code() == 401) {
                                            AuthInfoManager.tokenError(mContext, authInfo);
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                if (callback != null) {
                                    callback.onFailure("网络异常：" + e.getMessage());
                                }
                            }

                            @Override
                            public void onResponse(Object response, int id) {
                                // 不再使用（因为已经重写了 parseNetworkResponse）
                            }
                        });
            }

            @Override
            public void onLoadFailed() {
                if (callback != null) {
                    callback.onFailure("鉴权信息获取失败，无法同步标签");
                }
            }
        });
    }

    /**
     * Keeps the existing state objects, with their read progress, for tags still in the cloud
     * list; drops the rest; and appends a fresh state for each new tag. Matching uses Tag.equals
     * through contains and equals. The result always replaces the wallpaper states; tagType only
     * labels the log lines.
     */
    private void updateImageTags(List<Tag> newTags, List<ImageTagState> existingStates, String tagType) {
        List<ImageTagState> updatedStates = new ArrayList<>();

        // 保留现有标签状态
        for (ImageTagState state : existingStates) {
            if (newTags.contains(state.getTag())) {
                updatedStates.add(state);
            } else {
                SobLog.d(TAG, "删除不存在的" + tagType + "标签：" + state.getTag().getTagId());
            }
        }

        // 添加新标签
        for (Tag newTag : newTags) {
            // A tag listed twice in newTags gets a single state, because the first copy is already
            // in updatedStates when the second is checked.
            boolean exists = false;
            for (ImageTagState state : updatedStates) {
                if (state.getTag().equals(newTag)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                SobLog.d(TAG, "新增" + tagType + "标签：" + newTag.getTagId());
                updatedStates.add(new ImageTagState(newTag));
            }
        }

        mLocalState.setWallpaperTagStates(updatedStates);
    }

    /**
     * 更新本地标签列表（合并云端更新与本地状态）
     */
    private void updateLocalTags(TagListResponse response) {
        // A response without results changes nothing, so every stored tag keeps its state.
        if (response.getResults() == null) return;

        for (TagListResponse.TypeTagGroup group : response.getResults()) {
            String type = group.getType();
            List<Tag> newTags = group.getTags();

            // A group with no type or an empty tag list is skipped, so that type's existing states
            // survive instead of being cleared.
            if (TextUtils.isEmpty(type) || newTags == null || newTags.isEmpty()) continue;

            // Group types other than news, joke and wallpaper fall through the switch and are
            // ignored.
            switch (type) {
                case "news":
                case "joke":
                    List<TextTagState> textStates = "news".equals(type) ? mLocalState.getNewsTagStates() : mLocalState.getJokeTagStates();
                    updateTextTags(newTags, textStates, type);
                    break;
                case "wallpaper":
                    updateImageTags(newTags, mLocalState.getWallpaperTagStates(), type);
                    break;
            }
        }
    }

    /**
     * 更新文本标签列表（保留状态 + 新增/删除）
     */
    private void updateTextTags(List<Tag> newTags, List<TextTagState> existingStates, String tagType) {
        // Unlike image tags, a text tag that is kept gets a new state built from the cloud's Tag
        // object, carrying over the old state's read position, total and cloud date, so reading
        // goes on where it stopped. Kept tags stay in their old order and new tags follow in cloud
        // order.
        List<TextTagState> updatedStates = new ArrayList<>();

        // 保留现有标签状态（若标签ID存在则不删除）
        for (TextTagState state : existingStates) {
            if (newTags.contains(state.getTag())) {
                TextTagState text = new TextTagState(newTags.get(newTags.indexOf(state.getTag())));
                text.setReadCount(state.getReadCount());
                text.setReadPageNum(state.getReadPageNum());
                text.setCurrentPageReadCount(state.getCurrentPageReadCount());
                text.setTotalCount(state.getTotalCount());
                text.setCloudUpdateDate(state.getCloudUpdateDate());
                updatedStates.add(text);
            } else {
                SobLog.d(TAG, "删除不存在的" + tagType + "标签：" + state.getTag().getTagId());
            }
        }

        // 添加新标签（新增标签ID）
        for (Tag newTag : newTags) {
            // As with image tags, the scan over updatedStates stops a cloud tag listed twice from
            // getting two states.
            boolean exists = false;
            for (TextTagState state : updatedStates) {
                if (state.getTag().equals(newTag)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                SobLog.d(TAG, "新增" + tagType + "标签：" + newTag.getTagId());
                updatedStates.add(new TextTagState(newTag));
            }
        }

        // tagType decides which list is replaced. Any other value builds the list and then drops
        // it.
        if ("news".equals(tagType)) {
            mLocalState.setNewsTagStates(updatedStates);
        } else if ("joke".equals(tagType)) {
            mLocalState.setJokeTagStates(updatedStates);
        }
    }

    /**
     * 获取指定类型的文本标签状态（news/joke）
     *
     * @param type 标签类型
     * @return 指定类型的标签状态列表（可能为 null）
     */
    private List<TextTagState> getTextTagStatesByType(String type) {
        // mLocalState is set in the constructor, so this null branch only matters if this method
        // runs before loadLocalState has finished.
        if (mLocalState == null) {
            return null;
        }

        // Any type other than news, including unknown strings, returns the joke states.
        if ("news".equals(type)) {
            return mLocalState.getNewsTagStates();
        } else {
            return mLocalState.getJokeTagStates();
        }
    }

    /**
     * Feeds only the counts in the load log; a missing list counts as 0, and an unrecognised type
     * returns 0.
     */
    private int getTagCount(String type) {
        if (mLocalState == null) {
            return 0;
        }

        switch (type) {
            case FILE_TYPE_STRING_WALLPAPER:
                return mLocalState.getWallpaperTagStates() != null ? mLocalState.getWallpaperTagStates().size() : 0;
            case FILE_TYPE_STRING_JOKE:
                return mLocalState.getJokeTagStates() != null ? mLocalState.getJokeTagStates().size() : 0;
            case FILE_TYPE_STRING_NEWS:
                return mLocalState.getNewsTagStates() != null ? mLocalState.getNewsTagStates().size() : 0;
            default:
                return 0;
        }
    }

    /**
     * Adds getNum to readCount. It wraps currentPageReadCount back to 0 once a full page of 25 has
     * been taken: a page recorded with 25 read becomes 0, while 18 stays 18.
     */
    private void updateTextTagReadState(TextTagState tagState, int getNum) {
        int newReadCount = tagState.getReadCount() + getNum;
        tagState.setReadCount(newReadCount);
        if (tagState.getCurrentPageReadCount() >= DEFAULT_PAGE_SIZE) {
            tagState.setCurrentPageReadCount(0);
        }
        SobLog.d(TAG, "标签" + tagState.getTag().getTagId() + "读取状态更新：已读" + newReadCount + "条（+" + getNum + "），总" + tagState.getTotalCount() + "条");
    }

    // ==================== 文件存储 ====================

    private String getFeedCacheRootPath() {
        // Same directory as the /feedcache/ paths from getFeedPathByType; the sweep lists files
        // directly inside it.
        return FileUtils.getFileRoot(StarBurstSdk.getInstance().getSdkContext()) + "/feedcache/";
    }

    /**
     * 根据 Feed 类型获取文件路径
     */
    public static String getFeedPathByType(int fileType, boolean isNeedRoot, int index) {
        // With isNeedRoot false the result has no storage root, and the caller must supply one.
        // Only the AIGC cases use index, zero-padded to two digits, and they join with plain
        // concatenation instead of FileNameBuilder. An unknown type logs and returns an empty
        // string, which writePcmToFile checks for.
        DebugLogger.logWithInt(new StringBuilder("getFeedPathByType fileType = ").append(fileType)
                .append(", isNeedParent = ").append(isNeedRoot).append(", index = "), index, TAG);
        String ret = isNeedRoot ? FileUtils.getFileRoot(StarBurstSdk.getInstance().getSdkContext()) : "";
        switch (fileType) {
            case FILE_TYPE_INT_DEBUG_PCM: {
                return FileNameBuilder.buildPath(ret, DEBUG_PCM_FILE_NAME);
            }
            case FILE_TYPE_INT_NEWS_AUDIO_URL_MAP: {
                return FileNameBuilder.buildPath(ret, "/feedsave/" + NEWS_AUDIO_URL_MAP_FILE_NAME);
            }
            case FILE_TYPE_INT_JOKE_AUDIO_URL_MAP: {
                return FileNameBuilder.buildPath(ret, "/feedsave/" + JOKE_AUDIO_URL_MAP_FILE_NAME);
            }
            case FILE_TYPE_INT_NEWS: {
                return FileNameBuilder.buildPath(ret, "/feedcache/" + NEWS_FEED_BIN_FILE_NAME);
            }
            case FILE_TYPE_INT_JOKE: {
                return FileNameBuilder.buildPath(ret, "/feedcache/" + JOKE_FEED_BIN_FILE_NAME);
            }
            case FILE_TYPE_INT_WALLPAPER: {
                return FileNameBuilder.buildPath(ret, "/feedcache/" + WALLPAPER_IMG_BIN_FILE_NAME);
            }
            // With the root included, index 7 gives the root followed by /feedcache/aigc_07.bin.
            case FILE_TYPE_INT_AIGC: {
                return ret + "/feedcache/"
                        + String.format(AIGC_IMG_BIN_NAME_FORMAT, index);
            }
            case FILE_TYPE_INT_FEED_LOCAL_STATE_JSON: {
                return FileNameBuilder.buildPath(ret, "/feedsave/" + FEED_LOCAL_STATE_JSON_FILE_NAME);
            }
            case FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG: {
                return FileNameBuilder.buildPath(ret, "/feedcache/" + WALLPAPER_IMG_PNG_FILE_NAME);
            }
            case FILE_TYPE_INT_AIGC_ORIGIN_PNG: {
                return ret + "/feedcache/"
                        + String.format(AIGC_IMG_PNG_NAME_FORMAT, index);
            }
            case FILE_TYPE_INT_FEED_LOCAL_PCM: {
                return FileNameBuilder.buildPath(ret, "/feedcache/" + FEED_LOCAL_PCM_FILE_NAME);
            }
            // An unknown type gives an empty string rather than null, so callers that build a File
            // from the result get a path relative to the process directory.
            default: {
                LogHelper.logWithInt("getFeedPathByType unknown file type = ", fileType, TAG);
                return "";
            }
        }
    }

    /**
     * 获取本地状态文件路径
     */
    private String getLocalStateFilePath() {
        return getFeedPathByType(FILE_TYPE_INT_FEED_LOCAL_STATE_JSON, true, 0);
    }

    /**
     * A missing or empty file leaves the default empty map in place. A file whose stored type
     * differs from the requested one is ignored, so a news file is never loaded as the joke map.
     * Read and parse errors are logged and swallowed.
     */
    private void loadAudioUrlMap(int type) {
        try {
            File file = new File(getFeedPathByType(type, true, 0));
            if (file.exists() && file.length() > 0) {
                SobLog.d(TAG, "loadAudioUrlMap file exists, fileType = " + type + ", filePath = " + file.getPath());
                String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                AudioUrlMap typeAudioUrlMap = mGson.fromJson(json, AudioUrlMap.class);
                if (typeAudioUrlMap != null && typeAudioUrlMap.getType() == type) {
                    if (type == FILE_TYPE_INT_NEWS_AUDIO_URL_MAP) {
                        mNewsAudioUrlMap = typeAudioUrlMap;
                    } else if (type == FILE_TYPE_INT_JOKE_AUDIO_URL_MAP) {
                        mJokeAudioUrlMap = typeAudioUrlMap;
                    }
                }
            } else {
                SobLog.d(TAG, "loadAudioUrlMap file not exists, fileType = " + type + ", filePath = " + file.getPath());
            }
        } catch (Exception e) {
            LogHelper.logWithInt("loadAudioUrlMap failed, fileType = ", type, TAG);
        }
    }

    /**
     * Writes the map as JSON to the path for its map type. The parent directory is created only
     * when the file does not exist yet. Failures are logged and swallowed, and the in-memory map
     * stays as it is.
     */
    private void saveAudioUrlMap(int type, AudioUrlMap AudioUrlMap) {
        LogHelper.logWithInt("saveAudioUrlMap begin, fileType = ", type, TAG);
        try {
            File file = new File(getFeedPathByType(type, true, 0));
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            String json = mGson.toJson(AudioUrlMap);
            FileUtils.writeFile(file.getPath(), json);
        } catch (Exception e) {
            LogHelper.logWithInt("saveAudioUrlMap failed, fileType = ", type, TAG);
        }
    }

    /**
     * 加载本地状态
     */
    private void loadLocalState() {
        // A missing file, an empty file and a parse failure all end with a fresh empty
        // LocalFeedState, so the rest of the class can use mLocalState without null checks.
        try {
            File file = new File(getLocalStateFilePath());
            if (file.exists() && file.length() > 0) {
                String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                mLocalState = mGson.fromJson(json, LocalFeedState.class);
                SobLog.d(TAG, "加载本地状态成功：新闻标签数=" + getTagCount(FILE_TYPE_STRING_NEWS) + ", 段子标签数=" + getTagCount(FILE_TYPE_STRING_JOKE) + ", 壁纸标签数=" + getTagCount(FILE_TYPE_STRING_WALLPAPER));
            }
        } catch (Exception e) {
            SobLog.d(TAG, "加载本地状态失败");
        }

        if (mLocalState == null) {
            mLocalState = new LocalFeedState();
        }
    }

    /**
     * 保存本地状态（异步）
     */
    private void saveLocalState() {
        // Serializes mLocalState as it is when the task runs, not when the save was requested.
        // With two pool threads, two queued saves can run at the same time. After release has shut
        // the executor down, this call is rejected by ThreadPoolExecutor.
        mExecutor.execute(() -> {
            try {
                String json = mGson.toJson(mLocalState);
                FileUtils.writeFile(getLocalStateFilePath(), json);
                SobLog.d(TAG, "保存本地状态成功");
            } catch (IOException e) {
                SobLog.d(TAG, "保存本地状态失败");
            }
        });
    }

    /**
     * 判断是否需要同步标签（超过 TAG_SYNC_INTERVAL）
     */
    private boolean needSyncTags() {
        // Returns true when there is no state or no stored time. Otherwise it compares the
        // adjusted clock with the stored time: a last sync at 1,000,000 and now at 4,600,000
        // differ by exactly 3,600,000, which returns true.
        if (mLocalState == null) {
            return true;
        }

        if (TextUtils.isEmpty(mLocalState.getLastTagSyncTime())) {
            return true;
        }

        // A stored time that is not a plain number makes Long.parseLong throw
        // NumberFormatException to the caller.
        long lastSyncTime = Long.parseLong(mLocalState.getLastTagSyncTime());
        long now = NtpTimeSync.getAdjustedTime();
        return (now - lastSyncTime) >= TAG_SYNC_INTERVAL;
    }

    /**
     * 删除过期文件
     */
    private void deleteExpiredFilesInFeedCache() {
        // 清理上次生成的文件
        File newsFile = new File(getFeedPathByType(FILE_TYPE_INT_NEWS, true, 0));
        // The news and joke bins are deleted at once on the calling thread, before the age-based
        // sweep is queued, so a new instance starts with no text feed bins.
        File jokeFile = new File(getFeedPathByType(FILE_TYPE_INT_JOKE, true, 0));
        if (newsFile.exists()) {
            newsFile.delete();
        }
        if (jokeFile.exists()) {
            jokeFile.delete();
        }
        // The sweep runs on the executor and looks only at plain files directly inside feedcache;
        // subdirectories and their contents are left alone.
        mExecutor.execute(() -> {
            String feedCache = getFeedCacheRootPath();
            File feedCacheDir = new File(feedCache);

            // 1. 检查目录是否存在
            if (!feedCacheDir.exists()) {
                TaggedLogger.logWithTag("feedcache目录不存在，无需删除：", feedCache, TAG);
                return;
            }

            // 2. 检查路径是否为目录（避免传入文件路径）
            if (!feedCacheDir.isDirectory()) {
                TaggedLogger.logWithTag("feedcache路径不是目录，无法删除：", feedCache, TAG);
                return;
            }

            // 3. 获取目录下所有文件（排除子目录）
            File[] feedFiles = feedCacheDir.listFiles(File::isFile);
            if (feedFiles == null || feedFiles.length == 0) {
                SobLog.d(TAG, "feedcache目录下无文件，无需删除过期内容");
                return;
            }

            // Age is measured as the NTP-adjusted clock minus the file's lastModified. A file 20
            // hours old has 4 hours left and logs 240 minutes. Anything older than 86,400,000 ms
            // is deleted.
            long nowCurrentMillis = NtpTimeSync.getAdjustedTime();

            // 5. 遍历所有文件，判断是否过期（1天=24*60*60*1000毫秒）
            for (File feedFile : feedFiles) {
                // Each file has its own try, so a failure on one file does not stop the rest of
                // the sweep.
                try {
                    // 计算文件存在时长：当前时间 - 文件最后修改时间
                    long fileExistTime = nowCurrentMillis - feedFile.lastModified();

                    // 过期判断：存在时长 > 最大允许时长
                    if (fileExistTime > 24 * 60 * 60 * 1000L) {
                        boolean isDeleted = feedFile.delete();
                        if (isDeleted) {
                            SobLog.d(TAG, "删除过期文件成功：" + feedFile.getAbsolutePath());
                        } else {
                            SobLog.d(TAG, "删除过期文件失败（可能文件正在被占用）：" + feedFile.getAbsolutePath());
                        }
                    } else {
                        SobLog.d(TAG, "文件未过期，跳过：文件名=" + feedFile.getName() +
                                "，剩余过期时间=" + (24 * 60 * 60 * 1000L - fileExistTime) / 1000 / 60 + "分钟");
                    }
                } catch (Exception e) {
                    SobLog.d(TAG, "处理文件时发生异常：文件名=" + feedFile.getName());
                }
            }

            SobLog.d(TAG, "feedcache过期文件删除任务执行完成，共检查" + feedFiles.length + "个文件");
        });
    }

    // ==================== TTS 音频请求 / A2DP 播放控制 ====================

    /**
     * 处理 TTS 音频数据请求（BLE 数据分片传输）
     */
    public void handleContentTtsReq(FeedBleDataUtils.ParsedContentTtsHeader pc) {
        // Forwards the device's request for one audio chunk, identified by type, tag, content and
        // split index, to AudioSplitSender, with fileType narrowed to a byte. Any exception is
        // logged and rethrown unchecked to whoever delivered the BLE message.
        LogFormatter.logWithString(new StringBuilder("Normal tts handleContentTtsReq: fileType = ").append(pc.fileType)
                .append(", tagId = ").append(pc.tagId).append(", contentId = "), pc.contentId, TAG);
        try {
            SobLog.d(TAG, "tagId" + pc.tagId + " - " + pc.contentId + " - " + pc.splitIndex);
            AudioSplitSender sender = AudioSplitSender.getInstance();
            sender.requestAudioData((byte) pc.fileType, pc.tagId, pc.contentId, pc.splitIndex);
        } catch (Exception e) {
            SobLog.d(TAG, "e = " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the content's audio URL in the live map and starts A2DP playback. It answers the
     * device with a start response when playback begins, and with a stop request when playback
     * fails (result 0x01) or ends (result 0x00). Without a URL it returns early and sends nothing
     * to the device.
     */
    public void handleContentTtsA2dpReq(FeedBleDataUtils.ParsedContentTtsHeader pc) {
        SobLog.d(TAG, "A2DP tts handleContentTtsA2dpReq: fileType = " + pc.fileType + ", tagId = " + pc.tagId + ", contentId = " + pc.contentId);
        SobLog.d(TAG, "Starting A2DP play for contentId: " + pc.contentId);
        // Goes through getInstance instead of this; both are the same object unless release has
        // run in between.
        String url = getInstance().getAudioUrl(pc.fileType, pc.contentId);
        if (url != null) {
            SobLog.d(TAG, "URL mapping for contentId: " + pc.contentId + " is " + url);
        } else {
            LogFormatter.logWithString(new StringBuilder("No URL mapping for contentId: "), pc.contentId, TAG);
            return;
        }
        StarBurstSdk.getInstance().getA2dpManager().a2dpPlayStart(pc.contentId, url, new IA2dpCallback() {
            @Override
            public void onPlayStart(String contentId, String path) {
                // All three callbacks report pc's contentId and fileType, not their own contentId
                // parameter.
                LogFormatter.logWithString(new StringBuilder("A2DP play started for contentId: "), pc.contentId, TAG);
                // 发送A2DP开始响应
                AudioSplitSender.sendA2dpStartRsp((byte) pc.fileType, pc.tagId, pc.contentId);
            }

            @Override
            public void onPlayFail(String contentId, String path) {
                LogFormatter.logWithString(new StringBuilder("A2DP play failed for contentId: "), pc.contentId, TAG);
                // 发送A2DP停止请求（失败结果）
                AudioSplitSender.sendA2dpStopReq((byte) pc.fileType, (byte) 0x01);
            }

            @Override
            public void onPlayEnd(String contentId, String path) {
                LogFormatter.logWithString(new StringBuilder("A2DP play stopped for contentId: "), pc.contentId, TAG);
                // 发送A2DP停止请求（成功结果）
                AudioSplitSender.sendA2dpStopReq((byte) pc.fileType, (byte) 0x00);
            }
        });
    }

    /**
     * Stops playback through the A2DP manager; no BLE response is sent from here.
     */
    public void handleContentTtsA2dpStopReq() {
        SobLog.d(TAG, "handleContentTtsA2dpStopReq");
        StarBurstSdk.getInstance().getA2dpManager().a2dpPlayStop();
    }

    /**
     * 发送 DowmStartReq 头
     */
    public void sendDownStartHeader(File file, byte fileType, String fileId) {
        // Builds and sends the header that announces a file to the device. An IOException, such as
        // one for a file over MAX_FILE_SIZE, is rethrown as a RuntimeException.
        SobLog.d(TAG, "sendFileHeader: fileType = " + fileType + ", fileId = " + fileId);
        SobLog.d(TAG, "sendFileHeader: filePath = " + file.getAbsolutePath());
        try {
            byte[] requestData = buildDownStartRequest(file, fileType, fileId);
            sendPacket(requestData);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建 DownStartReq 请求
     */
    private byte[] buildDownStartRequest(File file, byte fileType, String fileId) throws IOException {
        // The layout is little-endian: command 0x22, type byte, fileId length (4), fileId bytes,
        // file size (4), chunk payload size (4) and chunk count (4), followed by a CRC16 over
        // every earlier byte (2). A 4-byte fileId gives 22 bytes before the CRC and 24 bytes in
        // all.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
            // 写入指令字
            dos.writeByte((byte) 0x22);
            // 写入文件类型
            dos.writeByte(fileType);
            // 写入fileId
            byte[] fileIdBytes = fileId.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters, so a non-ASCII id takes more
            // bytes than its String length.
            writeLittleEndianInt(dos, fileIdBytes.length);
            dos.write(fileIdBytes);
            // 写入文件大小
            long fileSize = file.length();
            if (fileSize > MAX_FILE_SIZE) {
                throw new IOException("File size exceeds protocol limit (2GB)");
            }
            writeLittleEndianInt(dos, (int) fileSize);
            // 写入MTU
            int mtu = BleMsgManager.getInstance().getMsgMtu() - OUTER_HEADER_LENGTH - HEADER_CRC_LENGTH;
            int packetPayloadSize = mtu - (mtu % 4);
            writeLittleEndianInt(dos, packetPayloadSize);
            // 写入总包数
            int splitNumber = (int) Math.ceil((double) fileSize / packetPayloadSize);
            writeLittleEndianInt(dos, splitNumber);
            // 写入校验码
            int crc = CRC16Util.calculate(baos.toByteArray());
            // Only the low 16 bits of the CRC value are written.
            writeLittleEndianShort(dos, (short) crc);
            SobLog.d(TAG, "（FileTransferRequestBuilder）buildRequest: totalLength = " + baos.size() + ", fileSize = " + fileSize + ", chunks = " + splitNumber + ", crc = " + String.format("0x%04X", crc));
            return baos.toByteArray();
        }
    }

    /**
     * 小端序写入 int
     */
    private void writeLittleEndianInt(DataOutputStream dos, int value) throws IOException {
        // Writes the low byte first, so 0x12345678 becomes 78 56 34 12; DataOutputStream's own
        // writeInt would write big-endian.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
        dos.writeByte((value >> 16) & 0xFF);
        dos.writeByte((value >> 24) & 0xFF);
    }

    /**
     * 小端序写入 short
     */
    private void writeLittleEndianShort(DataOutputStream dos, short value) throws IOException {
        // Writes the low byte first, so 0xABCD becomes CD AB.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
    }


    /**
     * 构建分片包（把文件数据拆分包）
     */
    public List<byte[]> buildFilePackets(File file) throws IOException {
        // 0. 读取文件
        int mtu = BleMsgManager.getInstance().getMsgMtu();
        // Reads the whole file into memory and cuts it into chunks. Each chunk is framed as
        // command 0x24, then the total count, index and payload length, all 4-byte little-endian,
        // then the payload, then a two-byte CRC16 of the payload alone. The chunk size matches the
        // start header as long as the MTU does not change between the two calls.
        LogHelper.logWithInt("sendFile：msgMtu = ", mtu, TAG);
        byte[] fileData = Files.readAllBytes(file.toPath());
        int fileSize = fileData.length;

        // 1. 计算有效载荷最大长度（4对齐）
        int maxPayloadRaw = mtu - OUTER_HEADER_LENGTH - HEADER_CRC_LENGTH;
        int maxPayload = maxPayloadRaw - (maxPayloadRaw % 4);
        // An MTU of 25 or less leaves no room: 28 gives 3, which rounds down to 0, and the method
        // throws before dividing by the payload size.
        if (maxPayload <= 0) {
            throw new IOException("MTU太小无法传输数据");
        }

        // 2. 计算总包数
        int totalPackets = (int) Math.ceil((double) fileSize / maxPayload);

        List<byte[]> packets = new ArrayList<>();

        // 3. 循环构建每个数据包
        for (int packetIndex = 0; packetIndex < totalPackets; packetIndex++) {
            // 3.1 计算当前包的数据范围
            int startPos = packetIndex * maxPayload;
            // The last chunk takes whatever remains. With 220-byte chunks and a 1000-byte file,
            // index 4 covers bytes 880 to 999, which is 120 bytes.
            int endPos = Math.min(startPos + maxPayload, fileSize);
            byte[] payload = Arrays.copyOfRange(fileData, startPos, endPos);

            // 3.2 构建外层包头
            ByteBuffer packetBuffer = ByteBuffer.allocate(payload.length + HEADER_CRC_LENGTH);
            packetBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // 指令字
            packetBuffer.put((byte) 0x24);

            // 分包总数（小端）
            packetBuffer.putInt(totalPackets);

            // 当前包索引（小端）
            packetBuffer.putInt(packetIndex);

            DebugLogger.logWithInt(new StringBuilder("buildPackets：splitData.splitNumber = ").append(totalPackets)
                    .append(", splitIndex = ").append(packetIndex).append(", length = "), payload.length, TAG);

            // 当前包数据长度（小端）
            packetBuffer.putInt(payload.length);

            // 数据区
            packetBuffer.put(payload);

            // CRC16（对载荷做校验）
            int crcValue = CRC16Util.calculate(payload);
            // The CRC covers only this chunk's payload, unlike the start header, where it covers
            // the header fields.
            packetBuffer.put(CRC16Util.toLittleEndianBytes(crcValue));

            // 存储当前包
            packets.add(packetBuffer.array());
        }

        return packets;
    }

    // ==================== 文件传输 ====================

    /**
     * 发送文件更新失败响应
     *
     * @param fileType 文件类型
     * @param result   失败原因
     */
    public void sendFileUpdateFailed( byte fileType, byte result) {
        // Tells the device that a requested file cannot be provided. The result byte is whatever
        // the caller passes: 0x01, 0x02 or a narrowed assembly reason.
        byte[] failedRspPacket = FeedBleDataUtils.buildFileUpdateRspPacket(fileType, result);

        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, failedRspPacket);
    }

    /**
     * 发送数据包
     *
     * @param packet 数据包字节
     */
    private void sendPacket(byte[] packet) {
        // Packets go out unencrypted through BleMsgManager with the same message code as the
        // failure response.
        SobLog.d(TAG, "send time = " + NtpTimeSync.getAdjustedTime() + ", packet length = " + packet.length);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
    }

    /**
     * Queue of file update jobs that run one after another. Each job must end in exactly one
     * startNextTask call, or later jobs never start. It is guarded by its own monitor together
     * with isSending.
     */
    private final Queue<Runnable> sendQueue = new LinkedList<>();
    /**
     * isSending is read and written only while holding sendQueue; it stays true from one job's
     * start until a startNextTask call finds the queue empty.
     */
    private boolean isSending = false;

    /**
     * 启动下一个任务
     */
    final void startNextTask() {
        // Starts the next job on a new thread, or marks the queue idle. The job body runs outside
        // the lock, so jobs can call startNextTask from their own callbacks without blocking on
        // it.
        synchronized (sendQueue) {
            if (!sendQueue.isEmpty()) {
                isSending = true;
                Runnable task = sendQueue.poll();
                new Thread(task).start();
            } else {
                isSending = false;
            }
        }
    }

    /**
     * Returns the local path for the type with index 0; uniqueId is only logged.
     */
    public String handleDownStartRsp(int fileType, int uniqueId) {
        SobLog.d(TAG, "handleDownStartRsp: fileType = " + fileType + ", status = " + uniqueId);
        String path = getFeedPathByType(fileType, true, 0);

        return path;
    }

    /**
     * After the device confirms a download, the local file is deleted so the next request builds
     * fresh content. For news and joke, the staged audio map becomes the live one, a new empty
     * staging map takes its place, and the live map is saved to disk.
     */
    public void handleDownDoneRsp(int fileType, int uniqueId) {
        SobLog.d(TAG, "handleDownDoneRsp: fileType = " + fileType + ", status = " + uniqueId);
        // 文件发送完成后，删除本地文件
        String filePath = getFeedPathByType(fileType, true, 0);
        File file = new File(filePath);
        if (file.exists()) {
            boolean delSuc = file.delete();
            SobLog.d(TAG, "handleDownDoneRsp: delete file success, fileType = " + fileType);
        }
        // Only text feeds carry audio maps; image and other types stop after the file is deleted.
        if (fileType != FILE_TYPE_INT_NEWS && fileType != FILE_TYPE_INT_JOKE) {
            return;
        }
        AudioUrlMap tmpAudioUrlMap;
        int mapFileType;
        if (fileType == FILE_TYPE_INT_NEWS) {
            // The live map is replaced even when the staging map is empty, so getAudioUrl then
            // returns whatever an empty AudioUrlMap gives.
            mNewsAudioUrlMap = tmpNewsAudioUrlMap;
            tmpNewsAudioUrlMap = new AudioUrlMap();
            tmpAudioUrlMap = mNewsAudioUrlMap;
            mapFileType = FILE_TYPE_INT_NEWS_AUDIO_URL_MAP;
        } else {
            mJokeAudioUrlMap = tmpJokeAudioUrlMap;
            tmpJokeAudioUrlMap = new AudioUrlMap();
            tmpAudioUrlMap = mJokeAudioUrlMap;
            mapFileType = FILE_TYPE_INT_JOKE_AUDIO_URL_MAP;
        }
        saveAudioUrlMap(mapFileType, tmpAudioUrlMap);
    }

    public void handleFileUpdateReq(int fileType, String fileId, int uniqueID) {
        SobLog.d(TAG, "fileType = " + fileType + ", fileId = " + fileId);
        // AIGC files skip the queue and the tag sync. The file chosen by uniqueID is announced if
        // it exists; otherwise failure 0x01 is sent.
        if (fileType == FILE_TYPE_INT_AIGC) {
            String aigcBinPath = FeedManager.getFeedPathByType(fileType, true, uniqueID);
            SobLog.d(TAG, "aigcBinPath = " + aigcBinPath);
            if (FileUtils.isFileExists(aigcBinPath)) {
                SobLog.d(TAG, "aigcBinPath exists");
                File feedFile = new File(aigcBinPath);
                sendDownStartHeader(feedFile, (byte) fileType, new String());
            } else {
                SobLog.d(TAG, "FeedPath not exists");
                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
            }
        } else {
            // Other types become a queued job. The offer and the idle check happen under one lock,
            // so two requests arriving together cannot both start a job.
            synchronized (sendQueue) {
                sendQueue.offer(() -> {
                    // Every queued job begins with a tag sync; if the sync fails, failure 0x01 is
                    // sent and the queue moves on.
                    syncTagList(new TagSyncCallback() {
                        @Override
                        public void onSuccess(LocalFeedState localState) {
                            SobLog.d(TAG, "syncTagList: onSuccess");
                            switch (fileType) {
                                case FILE_TYPE_INT_WALLPAPER: {
                                    // The wallpaper bin path is checked first, so an existing bin
                                    // is announced without contacting the content service.
                                    String wallpaperImgPath = FeedManager.getFeedPathByType(fileType, true, 0);
                                    if (FileUtils.isFileExists(wallpaperImgPath)) {
                                        SobLog.d(TAG, "wallpaperBinPath exists");
                                        File feedFile = new File(wallpaperImgPath);
                                        // 本地bin文件存在，发送DownStartReq报头
                                        sendDownStartHeader(feedFile, (byte) fileType, new String());
                                        // The queue moves on right after the header is sent, not
                                        // when the chunks have been transferred.
                                        startNextTask();
                                        break;
                                    } else {
                                        SobLog.d(TAG, "wallpaperImgPath not exists, Need to download from cloud");
                                        // 本地无bin文件，需要从云端下载
                                        // 获取壁纸
                                        getRandomUnreadWallpaper(new WallpaperCallback() {
                                            @Override
                                            public void onSuccess(String contentId, String wallpaperUrl) {
                                                // The PNG path is built without the storage root,
                                                // unlike the bin path checked above. The header is
                                                // then sent for whatever file path the downloader
                                                // reports.
                                                String wallpaperPath = getFeedPathByType(FILE_TYPE_INT_WALLPAPER_ORIGIN_PNG, false, 0);
                                                SobLog.d(TAG, "Downloading wallpaper at path: " + wallpaperPath + " for url: " + wallpaperUrl);
                                                OkHttpDownloader.getInstance(StarBurstSdk.getInstance().getSdkContext(), null).downloadUrgent(
                                                        wallpaperUrl,
                                                        wallpaperPath,
                                                        new OkHttpDownloader.DownloadCallback() {
                                                            @Override
                                                            public void onSuc(String filePath) {
                                                                File feedFile = new File(filePath);
                                                                if (feedFile.exists()) {
                                                                    sendDownStartHeader(feedFile, (byte) fileType, new String());
                                                                } else {
                                                                    sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                                }
                                                                // Called after both outcomes, so a missing
                                                                // downloaded file still frees the queue.
                                                                startNextTask();
                                                            }

                                                            @Override
                                                            public void onFail(String errorMessage) {
                                                                SobLog.d(TAG, "Failed to download wallpaper errorMessage: " + errorMessage);
                                                                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                                startNextTask();
                                                            }
                                                        }
                                                );
                                            }

                                            @Override
                                            public void onFailure(String errorMsg) {
                                                TaggedLogger.logWithTag("getRandomUnreadWallpaper: onFailure: ", errorMsg, TAG);
                                                sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                startNextTask();
                                            }
                                        });
                                        break;
                                    }
                                }
                                case FILE_TYPE_INT_NEWS:
                                case FILE_TYPE_INT_JOKE:
                                    // The text bin path is shared by the existence check, the
                                    // write and the header, so all three refer to one file.
                                    String feedPath = FeedManager.getFeedPathByType(fileType, true, 0);
                                    SobLog.d(TAG, "feedPath = " + feedPath);
                                    if (FileUtils.isFileExists(feedPath)) {
                                        SobLog.d(TAG, "feedPath exists");
                                        File feedFile = new File(feedPath);
                                        // 本地bin文件存在，发送DownStartReq报头
                                        sendDownStartHeader(feedFile, (byte) fileType, new String());
                                        startNextTask();
                                        break;
                                    } else {
                                        SobLog.d(TAG, "FeedPath not exists, Need to download from cloud");
                                        // 本地无bin文件，需要从云端下载
                                        assembleTextFeed(fileType, BluetoothConfigManager.getInstance().getConfig().text.newsCount, new TextFeedCallback() {
                                            @Override
                                            public void onSuccess(List<ContentWithTag> feedContent) {
                                                DebugLogger.logWithInt(new StringBuilder("assembleTextFeed: onSuccess, fileType = ").append(fileType)
                                                        .append(", feedContent size = "), feedContent != null ? feedContent.size() : 0, TAG);
                                                // An empty feed sends failure 0x01 and frees the
                                                // queue without writing a file.
                                                if (feedContent == null || feedContent.isEmpty()) {
                                                    SobLog.d(TAG, "内容为空，无法处理");
                                                    sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                                                    startNextTask();
                                                    return;
                                                }

                                                try {
                                                    SobLog.d(TAG, "convert start");
                                                    if (TextBinConveter.getInstance() == null) {
                                                        throw new IllegalStateException("TextBinConveter 实例为null，无法进行转换");
                                                    }
                                                    byte[] fileBytes = TextBinConveter.convertToBinary(fileType, feedContent);
                                                    SobLog.d(TAG, "convert end，fileBytes size = " + (fileBytes != null ? fileBytes.length : 0));

                                                    // The staging map is set before the byte check and
                                                    // the write; if either fails, the catch clears both
                                                    // staging maps.
                                                    if (fileType == FILE_TYPE_INT_NEWS) {
                                                        tmpNewsAudioUrlMap = generateAudioUrlMap(fileType, feedContent);
                                                    } else if (fileType == FILE_TYPE_INT_JOKE) {
                                                        tmpJokeAudioUrlMap = generateAudioUrlMap(fileType, feedContent);
                                                    }

                                                    if (fileBytes == null || fileBytes.length == 0) {
                                                        throw new IOException("转换后的二进制数据为空");
                                                    }

                                                    // The file is written and then checked against the
                                                    // expected length, so a partial write is reported to
                                                    // the device as failure 0x02.
                                                    FileUtils.writeFile(feedPath, fileBytes);

                                                    File checkFile = new File(feedPath);
                                                    if (!checkFile.exists() || checkFile.length() != fileBytes.length) {
                                                        throw new IOException("文件写入失败或内容不完整");
                                                    }

                                                    File feedFile = new File(feedPath);
                                                    sendDownStartHeader(feedFile, (byte) fileType, new String());
                                                    SobLog.d(TAG, "文件处理成功，路径=" + feedPath);

                                                } catch (Exception e) {
                                                    SobLog.d(TAG, "处理内容时发生未知错误 - ");
                                                    // Resets the staging maps of both text types, not
                                                    // only the one being built.
                                                    sendFileUpdateFailed((byte) fileType, (byte) 0x02);
                                                    tmpNewsAudioUrlMap = new AudioUrlMap();
                                                    tmpJokeAudioUrlMap = new AudioUrlMap();
                                                }
                                                // Reached after both the success path and a caught
                                                // failure, so the queue always moves on here.
                                                startNextTask();
                                            }

                                            @Override
                                            public void onFailure(String errorMsg, int fileType, int code) {
                                                DebugLogger.logWithInt(new StringBuilder("assembleTextFeed: onFailure, fileType = ").append(fileType)
                                                        .append(", errorMsg = ").append(errorMsg).append(", reason = "), code, TAG);
                                                // The assembly reason is narrowed to a byte: 1 stays
                                                // 0x01 and 255 becomes 0xFF.
                                                sendFileUpdateFailed((byte) fileType, (byte) code);
                                                startNextTask();
                                            }
                                        });
                                        break;
                                    }
                                // For types other than wallpaper, news and joke, the job only
                                // frees the queue after the sync; no response goes to the device.
                                default:
                                    startNextTask();
                                    break;
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            SobLog.d(TAG, "syncTagList: onFailure");
                            sendFileUpdateFailed((byte) fileType, (byte) 0x01);
                            startNextTask();
                        }
                    });
                });
                // Starts a job only when none is running; otherwise the running job's final
                // startNextTask call picks this one up.
                if (!isSending) {
                    startNextTask();
                }
            }
        }
    }

    /**
     * Appends raw PCM bytes to a debug file named from the debug path plus beginTime and .pcm. The
     * stream opens in append mode, so calls with the same beginTime keep adding to one file. Null
     * or empty input and an empty path are ignored, and write errors are only logged.
     */
    public void writePcmToFile(String beginTime, byte[] pcmData) {
        if (beginTime == null || pcmData == null || pcmData.length == 0) return;
        String ret = getFeedPathByType(FILE_TYPE_INT_DEBUG_PCM, true, 0);
        if (ret == null || ret.isEmpty()) return;
        ret += beginTime + ".pcm";

        try (FileOutputStream fos = new FileOutputStream(ret, true)) {
            fos.write(pcmData);
        } catch (IOException e) {
            SobLog.d(TAG, "writePcmToFile IOException: ");
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Stops the executor from accepting new work, though queued tasks still run, and clears
        // the singleton. Anyone still holding this object cannot run executor-based calls, such as
        // saves or assemblies, because ThreadPoolExecutor rejects them after shutdown.
        mExecutor.shutdown();
        sInstance = null;
        SobLog.d(TAG, "FeedManager 资源释放完成");
    }

}
