/*
 * Runs text-to-image jobs against a remote service and reports each stage through the caller's
 * callback. startTextToImage validates its input and queues createAigcTask on the executor; that
 * method fetches auth info, posts the prompt and, once the server returns a task id, calls
 * onCreated and starts polling. Each polling round runs doPolling on the executor for one status
 * query, and scheduleNextPolling waits one second on the main looper before submitting the next
 * round, up to 120 rounds. queryByTaskId makes a single status query and does not poll. Five
 * concurrent maps keyed by task id hold the shared state, and cancelTextToImage and
 * clearTaskResource work through them.
 */
package com.pellanex.sdk.core.feed.aigc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.api.ITextToImageManager;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.feed.model.AigcCreateResponse;
import com.pellanex.sdk.core.feed.model.AigcQueryResponse;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Feed AIGC文生图管理器实现类
 * 封装AIGC文生图API的完整调用流程，包括任务创建、结果轮询、任务取消、重新查询等功能
 */
public class TextToImageManager implements ITextToImageManager {
  private final String TAG = "TextToImageManager";

  // 通用错误码
  public static final int AIGC_ERROR_UNKNOWN = 9000;

  // 通用错误码（未授权）
  public static final int AIGC_ERROR_UNAUTHORIZED = 401;
  // 次数超额错误码
  public static final int AIGC_ERROR_QUOTA_EXCEEDED = 4001;
  // 提示词参数错误码
  public static final int AIGC_ERROR_NO_TEXT = 9001;
  // 入参错误码
  public static final int AIGC_ERROR_INVALID_PARAM = 9002;
  // 文生图查询失败错误码
  public static final int AIGC_ERROR_QUERY_FAILED = 9003;
  // 文生图查询超时错误码
  public static final int AIGC_ERROR_QUERY_TIMEOUT = 9004;
  // 文生图任务被取消的错误码
  public static final int AIGC_ERROR_CANCELED = 9005;
  // 异常提示词错误码
  public static final int AIGC_ERROR_INVALID_TEXT = -1;

  /**
   * Created lazily by getInstance, so one executor and one set of task maps serve every caller.
   */
  private static TextToImageManager instance;
  private final Context mContext;
  private final Gson mGson = new Gson();
  /**
   * Because the work queue is unbounded, tasks wait in the queue once both core threads are busy,
   * and no extra threads are started.
   */
  private final ThreadPoolExecutor mExecutor;

  // 轮询间隔（1000ms = 1秒）
  private static final long AIGC_POLLING_INTERVAL = 1000;
  // 轮询最大次数（120次*1秒 = 2分钟超时）
  private static final int AIGC_MAX_POLLING_RETRY = 120;

  // 构造函数私有化，禁止直接实例化
  private TextToImageManager(Context context) {
    // 创建线程池，核心线程数2，最大线程数4
    this.mExecutor = new ThreadPoolExecutor(2, 4,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    // 获取Application Context，避免内存泄漏
    this.mContext = context.getApplicationContext();
  }

  /**
   * 获取单例实例
   *
   * @return Feed AIGC文生图管理器实例
   */
  public static TextToImageManager getInstance() {
    // The first call builds the instance from the SDK's context, and later calls return that same
    // object.
    if (instance == null) {
      instance = new TextToImageManager(StarBurstSdk.getInstance().getSdkContext());
    }
    return instance;
  }

  /**
   * 发起文生图请求
   * <p>
   * 该方法会将请求任务添加到线程池执行队列，⽴即返回，不会阻塞调⽤线程
   *
   * @param prompt      生图提示词/关键词（必传，非空）
   * @param count       生图数量（必传，大于0）
   * @param width       图片宽度（必传，大于0）
   * @param height      图片高度（必传，大于0）
   * @param aigcCallback 文生图回调（必传，不能为null）
   */
  @Override
  public void startTextToImage(String prompt, int count, int width, int height, ITextToImageCallback aigcCallback) {
    // 入参校验：检查提示词、数量、尺寸和回调是否有效
    if (TextUtils.isEmpty(prompt) || count <= 0 || width <= 0 || height <= 0 || aigcCallback == null) {
      // Invalid input fails at once and nothing is queued. For example, count 0 gives onError with
      // an empty task id and code 9002. A null callback is only logged.
      SobLog.d(TAG, "startTextToImage: 入参无效");
      if (aigcCallback != null) {
        aigcCallback.onError("", AIGC_ERROR_INVALID_PARAM, "入参无效，请检查提示词、图片数量及尺寸");
      }
      // Returning here means no task id, map entry or request exists for this call.
      return;
    }

    // 将创建任务添加到线程池队列，⽴即返回，不会阻塞调⽤线程
    mExecutor.execute(() -> createAigcTask(prompt, count, width, height, aigcCallback));
  }

  /**
   * 查询文生图结果
   * <p>
   * 查询任务当前状态，根据返回结果判断是成功、处理中还是失败，
   * 通过回调返回图片列表或错误信息
   *
   * @param taskId       文生图任务ID
   * @param aigcCallback 回调接口，参照{@link ITextToImageCallback}
   */
  @Override
  public void queryByTaskId(String taskId, ITextToImageCallback aigcCallback) {
    // 入参校验：检查taskId和回调是否有效
    if (TextUtils.isEmpty(taskId) || aigcCallback == null) {
      // An empty task id or a null callback stops the query before any auth fetch. Only a non-null
      // callback is told, with code 9002.
      SobLog.d(TAG, "queryByTaskId: 入参无效");
      if (aigcCallback != null) {
        aigcCallback.onError("", AIGC_ERROR_INVALID_PARAM, "入参无效，请检查任务ID");
      }
      return;
    }

    // 将查询任务添加到线程池队列，⽴即返回，不会阻塞调⽤线程
    mExecutor.execute(() -> queryAigcTask(taskId, aigcCallback));
  }

  /**
   * 取消文生图请求/任务
   * <p>
   * 该方法会同时取消HTTP请求和轮询任务，并清理所有相关资源
   *
   * @param taskId 文生图任务ID
   */
  @Override
  public void cancelTextToImage(String taskId) {
    // 检查taskId是否有效
    if (TextUtils.isEmpty(taskId)) {
      // An empty id could not match any key in the task maps, so the call does nothing beyond
      // logging.
      SobLog.d(TAG, "cancelTextToImage: taskId为空");
      return;
    }

    // 标记任务已取消，用于轮询时检查
    mIsCanceledMap.put(taskId, true);

    // 取消过程中出现异常时回调取消失败
    boolean canceled = true;
    // The flag is already set before these steps, so any polling stage that runs concurrently sees
    // the cancel even if a step below throws.
    try {
      // 取消网络请求
      RequestCall requestCall = mTaskCallMap.get(taskId);
      // mTaskCallMap holds an entry for a real task id only while a poll request is in flight.
      // Each response or error path removes it, so between rounds there is usually nothing to
      // cancel here.
      if (requestCall != null && requestCall.getCall() != null && !requestCall.getCall().isCanceled()) {
        requestCall.cancel();
        SobLog.d(TAG, "cancelTextToImage: 取消HTTP请求，taskId=" + taskId);
      }

      // 清理轮询任务
      Runnable pollingTask = mPollingTaskMap.get(taskId);
      if (pollingTask != null) {
        // ThreadPoolExecutor.remove only drops a runnable still waiting in the queue. A poll that
        // has already started keeps running and later finds the cancel flag, and the result is
        // false.
        boolean result = mExecutor.remove(pollingTask);
        SobLog.d(TAG, "cancelTextToImage: 移除轮询任务，result=" + result + ", taskId=" + taskId);
      }
    } catch (Exception e) {
      SobLog.d(TAG, "cancelTextToImage: 异常，taskId=" + taskId + ", e=" + e.getMessage());
      // Any exception turns the reported outcome into false, but the cleanup and flag in finally
      // still happen.
      canceled = false;
    } finally {
      // 先取出回调，再清理所有Map资源
      ITextToImageCallback callback = mTaskCallbackMap.get(taskId);
      // The callback is read before clearing because clearTaskResource removes it.
      // clearTaskResource also removes the cancel flag, which is why the flag is stored again
      // right after.
      clearTaskResource(taskId);
      // 保留取消标记，供仍在排队或请求中的轮询检查
      mIsCanceledMap.put(taskId, true);

      // 回调取消结果
      if (callback != null) {
        // onCanceled fires only while a callback is still mapped, that is, after creation and
        // before success, failure or timeout. A poll still running can also report code 9005
        // through onError, so the caller may receive both.
        callback.onCanceled(taskId, canceled);
      }
    }
  }

  /**
   * 释放资源，关闭线程池
   */
  public void release() {
    // shutdown lets queued tasks finish, but later execute calls are rejected, including new
    // requests made through the retained singleton. Polls rescheduled from the main-thread Handler
    // stop instead of being submitted.
    if (!mExecutor.isShutdown()) {
      mExecutor.shutdown();
      SobLog.d(TAG, "TextToImageManager: 释放线程池");
    }
  }

  /**
   * 创建文生图任务
   *
   * @param prompt       生图提示词/关键词
   * @param count        生图数量
   * @param width        图片宽度
   * @param height       图片高度
   * @param aigcCallback 文生图回调
   */
  private void createAigcTask(String prompt, int count, int width, int height, ITextToImageCallback aigcCallback) {
    // 获取鉴权信息
    AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
      // This runs on an executor thread, and every outcome below is reported only through
      // aigcCallback.
      @Override
      public void onAuthInfoLoad(AuthInfoRes authInfo) {
        if (authInfo == null) {
          SobLog.d(TAG, "createAigcTask: 鉴权信息为空");
          // No task exists yet, so creation errors carry an empty task id.
          aigcCallback.onError("", AIGC_ERROR_UNAUTHORIZED, "鉴权失败：未获取到有效鉴权信息");
          return;
        }

        // 构建请求体JSON
        JSONObject jsonObject = new JSONObject();
        try {
          // A JSONException from put is caught below and reported with code 9002 instead of
          // sending a request.
          jsonObject.put("scene", "voice_to_picture");
          jsonObject.put("prompt", prompt);
          jsonObject.put("count", count);
          jsonObject.put("userId", "myUserId");
          jsonObject.put("width", width);
          jsonObject.put("height", height);
        } catch (Exception e) {
          SobLog.d(TAG, "createAigcTask: 构建请求体失败");
          aigcCallback.onError("", AIGC_ERROR_INVALID_PARAM, "请求体构建失败：" + e.getMessage());
          return;
        }

        // 构建HTTP请求
        RequestCall requestCall = OkHttpUtils.postString()
                .url(NetworkConstants.getFeedAigcGenAsyncUrl())
                .addCommonHeaders(authInfo)
                .addPpeHeadersIfNeeded()
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonObject.toString())
                .build();

        // 创建临时的taskId用于网络请求管理
        String tempId = "TEMP_" + NtpTimeSync.getAdjustedTime();
        // The TEMP_ key lets the request and callback be stored before the server assigns a real
        // id. Both onError and parseNetworkResponse remove these entries first, so they never
        // outlive the request.
        mTaskCallMap.put(tempId, requestCall);
        mTaskCallbackMap.put(tempId, aigcCallback);

        // 执行网络请求
        requestCall.execute(new Callback() {
          // A transport failure ends creation with code 9000, and no polling starts.
          @Override
          public void onError(Call call, Exception e, int id) {
            // 清理临时资源
            mTaskCallMap.remove(tempId);
            mTaskCallbackMap.remove(tempId);
            SobLog.d(TAG, "createAigcTask: 网络异常");
            aigcCallback.onError("", AIGC_ERROR_UNKNOWN, "网络异常：" + e.getMessage());
          }

          // Left empty because parseNetworkResponse handles every outcome and returns null.
          @Override
          public void onResponse(Object response, int id) {
            // 结果已在parseNetworkResponse中处理
          }

          @Override
          public Object parseNetworkResponse(Response response, int id) throws IOException {
            // 清理临时资源
            mTaskCallMap.remove(tempId);
            mTaskCallbackMap.remove(tempId);

            // The body is read once into a string here and parsed with Gson. The HTTP status alone
            // decides between this branch and the error branch.
            if (response.isSuccessful() && response.body() != null) {
              String json = response.body().string();
              AigcCreateResponse createResponse = mGson.fromJson(json, AigcCreateResponse.class);

              // Gson returns null for an empty body, which is reported as code 9003 instead of
              // throwing later.
              if (createResponse == null) {
                SobLog.d(TAG, "createAigcTask: 解析响应为空");
                aigcCallback.onError("", AIGC_ERROR_QUERY_FAILED, "响应解析失败");
                return null;
              }

              // 获取真实的taskId
              String taskId = createResponse.getTaskId();

              // 判断任务是否创建成功
              if (createResponse.isSuccess() && !TextUtils.isEmpty(taskId)) {
                // Creation counts as successful only when the success flag is set and the id is
                // non-empty. A success flag with an empty id falls to the else branch. The
                // callback is mapped under the real id before onCreated runs, so a cancel issued
                // from inside onCreated can find it, and polling starts only afterwards.
                DebugLogger.log("createAigcTask: 任务创建成功，taskId=", taskId, TAG);
                // 保存taskId和回调的映射（用于取消任务）
                mTaskCallbackMap.put(taskId, aigcCallback);
                // 回调任务创建成功
                aigcCallback.onCreated(taskId);
                // 开始轮询查询结果
                startPolling(taskId, aigcCallback);
              } else {
                SobLog.d(TAG, "createAigcTask: 任务创建失败");
                // The server's message is appended to the error text. taskId may be null or empty
                // here.
                aigcCallback.onError(taskId, AIGC_ERROR_QUERY_FAILED,
                        "任务创建失败：" + createResponse.getMsg());
              }
            } else {
              // HTTP 请求失败
              int code = response.code();
              String errorMsg = "HTTP失败，状态码：" + code;
              DebugLogger.log("createAigcTask: ", errorMsg, TAG);
              // The HTTP status itself becomes the error code, so a 500 response reaches the
              // caller as code 500 with an empty task id.
              aigcCallback.onError("", code, errorMsg);
              // 如果是401错误，触发token错误处理
              if (code == AIGC_ERROR_UNAUTHORIZED) {
                // The caller is notified before tokenError runs for a 401.
                AuthInfoManager.tokenError(mContext, authInfo);
              }
            }
            return null;
          }
        });
      }

      @Override
      public void onLoadFailed() {
        SobLog.d(TAG, "createAigcTask: 拉取鉴权失败");
        // A failed auth fetch gets the same 401 code as missing auth info.
        aigcCallback.onError("", AIGC_ERROR_UNAUTHORIZED, "鉴权失败：无法拉取鉴权信息");
      }
    });
  }

  /**
   * 查询文生图任务（单次查询，不轮询）
   *
   * @param taskId       任务ID
   * @param aigcCallback 回调接口
   */
  private void queryAigcTask(String taskId, ITextToImageCallback aigcCallback) {
    // 获取鉴权信息
    AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
      // Unlike the polling path, every failure here ends with onError and nothing is retried.
      @Override
      public void onAuthInfoLoad(AuthInfoRes authInfo) {
        if (authInfo == null) {
          // An auth result without data is reported under the caller's task id with code 401.
          TaggedLogger.log(new StringBuilder("queryAigcTask: 鉴权信息为空，taskId="), taskId, TAG);
          aigcCallback.onError(taskId, AIGC_ERROR_UNAUTHORIZED, "鉴权失败：未获取到有效鉴权信息");
          return;
        }

        // 构建查询请求
        JSONObject jsonObject = new JSONObject();
        try {
          // The request body carries only the task id and user id, which is the same body the
          // polling rounds send.
          jsonObject.put("taskId", taskId);
          jsonObject.put("userId", "myUserId");
        } catch (Exception e) {
          TaggedLogger.log(new StringBuilder("queryAigcTask: 构建请求体失败，taskId="), taskId, TAG);
          aigcCallback.onError(taskId, AIGC_ERROR_INVALID_PARAM, "请求体构建失败：" + e.getMessage());
          return;
        }

        // 执行网络请求
        OkHttpUtils.postString()
                .url(NetworkConstants.getFeedAigcGenAsyncQueryUrl())
                .addCommonHeaders(authInfo)
                .addPpeHeadersIfNeeded()
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonObject.toString())
                .build()
                .execute(new Callback() {
          @Override
          public void onError(Call call, Exception e, int id) {
            String errorMsg = "网络异常：" + e.getMessage();
            TaggedLogger.log(new StringBuilder("queryAigcTask: ").append(errorMsg).append(", taskId="), taskId, TAG);
            aigcCallback.onError(taskId, AIGC_ERROR_UNKNOWN, errorMsg);
          }

          @Override
          public Object parseNetworkResponse(Response response, int id) throws IOException {
            // The raw JSON is logged before parsing, which helps when the parse returns null or an
            // unexpected state.
            if (response.isSuccessful() && response.body() != null) {
              String json = response.body().string();
              SobLog.d(TAG, "queryAigcTask: 响应数据，taskId=" + taskId + ", json=" + json);
              AigcQueryResponse queryResponse = mGson.fromJson(json, AigcQueryResponse.class);

              // A null parse is reported as code 9003.
              if (queryResponse == null) {
                TaggedLogger.log(new StringBuilder("queryAigcTask: 响应解析为空，taskId="), taskId, TAG);
                aigcCallback.onError(taskId, AIGC_ERROR_QUERY_FAILED, "响应解析失败");
                return null;
              }

              // 判断任务状态
              if (queryResponse.isProcessing()) {
                SobLog.d(TAG, "queryAigcTask: 任务处理中，taskId=" + taskId
                        + ", status=" + queryResponse.getStatusDesc());
                // The progress value is always 1 here because this single query does not count
                // rounds. The caller must call again to see the result.
                aigcCallback.onProcessing(taskId, 1);
              } else if (queryResponse.isSuccess() && queryResponse.getImageList() != null &&
                      !queryResponse.getImageList().isEmpty()) {
                SobLog.d(TAG, "queryAigcTask: 任务成功，taskId=" + taskId
                        + ", 图片数量=" + queryResponse.getImageList().size());
                // Success needs the success flag and a non-empty image list. A success flag with
                // an empty list is handled as a failure below.
                aigcCallback.onSuccess(taskId, queryResponse.getImageList());
              } else {
                // 任务失败，优先使用服务端返回的状态描述
                String errorMsg;
                // The server's status description is preferred. The generic text is used only when
                // it is empty.
                if (TextUtils.isEmpty(queryResponse.getStatusDesc())) {
                  errorMsg = "任务查询失败";
                } else {
                  errorMsg = queryResponse.getStatusDesc();
                }
                // The error code is the server's status code, unlike doPolling, which always
                // reports 9003 for a failed task.
                int statusCode = queryResponse.getStatusCode();
                TaggedLogger.log(new StringBuilder("queryAigcTask: 任务失败，taskId=")
                        .append(taskId).append(", code=").append(statusCode).append(", msg="), errorMsg, TAG);
                aigcCallback.onError(taskId, statusCode, errorMsg);
              }
            } else {
              // HTTP 请求失败
              int code = response.code();
              String errorMsg = "HTTP请求失败，状态码：" + code;
              TaggedLogger.log(new StringBuilder("queryAigcTask: ").append(errorMsg).append(", taskId="), taskId, TAG);
              // 如果是401错误，触发token错误处理
              if (code == AIGC_ERROR_UNAUTHORIZED) {
                // In this path tokenError runs before the caller is notified, which is the reverse
                // of createAigcTask.
                AuthInfoManager.tokenError(mContext, authInfo);
              }
              aigcCallback.onError(taskId, code, errorMsg);
            }
            return null;
          }

          // Left empty because parseNetworkResponse already delivered the result.
          @Override
          public void onResponse(Object response, int id) {
            // 结果已在parseNetworkResponse中处理
          }
        });
      }

      @Override
      public void onLoadFailed() {
        // A failed auth fetch ends this single query with code 401 and no retry.
        TaggedLogger.log(new StringBuilder("queryAigcTask: 拉取鉴权失败，taskId="), taskId, TAG);
        aigcCallback.onError(taskId, AIGC_ERROR_UNAUTHORIZED, "鉴权失败：无法拉取鉴权信息");
      }
    });
  }

  /**
   * 开始轮询查询结果
   *
   * @param taskId       任务ID
   * @param aigcCallback 回调接口
   */
  private void startPolling(String taskId, ITextToImageCallback aigcCallback) {
    // 重置轮询次数
    mPollCountMap.put(taskId, 0);
    // 创建轮询任务
    Runnable pollingTask = () -> doPolling(taskId, aigcCallback);
    // 保存轮询任务引用
    mPollingTaskMap.put(taskId, pollingTask);
    // 提交到线程池执行
    mExecutor.execute(pollingTask);
  }

  /**
   * 核心轮询执行方法
   *
   * @param taskId       任务ID
   * @param aigcCallback 回调接口
   */
  private void doPolling(String taskId, ITextToImageCallback aigcCallback) {
    // 检查任务是否已被取消
    if (mIsCanceledMap.getOrDefault(taskId, false)) {
      // The cancel check comes before counting, so a cancelled task neither uses a round nor sends
      // another request.
      DebugLogger.log("doPolling: 任务已取消，终止轮询，taskId=", taskId, TAG);
      aigcCallback.onError(taskId, AIGC_ERROR_CANCELED, "任务已取消");
      // 清理资源
      clearTaskResource(taskId);
      // Cleanup also removes the cancel flag, so a pending scheduleNextPolling for this id will
      // not see it.
      return;
    }

    // 检查是否达到最大轮询次数
    int pollCount = mPollCountMap.getOrDefault(taskId, 0);
    // Rounds are counted before the query. A value of 120 means 120 queries were already sent, so
    // the 121st entry times out with code 9004. Each round waits one second after the previous
    // response, so the real time exceeds 120 seconds by the request times.
    if (pollCount >= AIGC_MAX_POLLING_RETRY) {
      DebugLogger.log("doPolling: 轮询超时，taskId=", taskId, TAG);
      aigcCallback.onError(taskId, AIGC_ERROR_QUERY_TIMEOUT, "轮询超时（120秒）");
      // 清理资源
      clearTaskResource(taskId);
      return;
    }

    // 增加轮询次数
    pollCount++;
    // The stored count goes from 1 to 120, and onProcessing receives that same value.
    mPollCountMap.put(taskId, pollCount);

    // 回调轮询进度
    aigcCallback.onProcessing(taskId, pollCount);

    // 获取鉴权信息
    AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
      @Override
      public void onAuthInfoLoad(AuthInfoRes authInfo) {
        // Missing auth does not end polling. The round already counted, so repeated auth failures
        // still reach the timeout.
        if (authInfo == null) {
          SobLog.d(TAG, "doPolling: 鉴权信息为空");
          // 继续下一轮轮询
          scheduleNextPolling(taskId, aigcCallback);
          return;
        }

        // 构建查询请求
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("taskId", taskId);
          jsonObject.put("userId", "myUserId");
        } catch (Exception e) {
          // A body-building failure is retried like any other transient error, not reported.
          SobLog.d(TAG, "doPolling: 构建请求体失败");
          scheduleNextPolling(taskId, aigcCallback);
          return;
        }

        // Stored under the real task id so that cancelTextToImage can cancel this request while it
        // is in flight.
        RequestCall requestCall = OkHttpUtils.postString()
                .url(NetworkConstants.getFeedAigcGenAsyncQueryUrl())
                .addCommonHeaders(authInfo)
                .addPpeHeadersIfNeeded()
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonObject.toString())
                .build();

        // 保存网络请求引用
        mTaskCallMap.put(taskId, requestCall);

        // 执行网络请求
        requestCall.execute(new Callback() {
          @Override
          public void onError(Call call, Exception e, int id) {
            // 清理网络请求引用
            mTaskCallMap.remove(taskId);
            // A transport error is treated as transient, and the next round goes ahead after the
            // usual delay.
            SobLog.d(TAG, "doPolling: 网络异常");
            // 继续下一轮轮询
            scheduleNextPolling(taskId, aigcCallback);
          }

          // Left empty because parseNetworkResponse handles every outcome.
          @Override
          public void onResponse(Object response, int id) {
            // 结果已在parseNetworkResponse中处理
          }

          // The request entry is removed first, so a cancel arriving during parsing finds no call
          // to cancel and relies on the flag.
          @Override
          public Object parseNetworkResponse(Response response, int id) throws IOException {
            // 清理网络请求引用
            mTaskCallMap.remove(taskId);

            // The body is read once here. Non-2xx statuses go to the else branch and keep polling.
            if (response.isSuccessful() && response.body() != null) {
              String json = response.body().string();
              AigcQueryResponse queryResponse = mGson.fromJson(json, AigcQueryResponse.class);

              // A null parse reschedules without checking the cancel flag. scheduleNextPolling
              // performs that check before submitting again.
              if (queryResponse == null) {
                SobLog.d(TAG, "doPolling: 解析响应为空");
                scheduleNextPolling(taskId, aigcCallback);
                return null;
              }

              // 检查任务是否已取消
              if (mIsCanceledMap.getOrDefault(taskId, false)) {
                // The flag is checked after the response arrives, so a cancel made during the
                // request is reported as code 9005 even if images came back.
                aigcCallback.onError(taskId, AIGC_ERROR_CANCELED, "任务已取消");
                clearTaskResource(taskId);
                return null;
              }

              // 判断任务状态
              if (queryResponse.isSuccess() && queryResponse.getImageList() != null &&
                      !queryResponse.getImageList().isEmpty()) {
                // 任务成功，回调结果
                TaggedLogger.log(new StringBuilder("doPolling: 生图成功，taskId="), taskId, TAG);
                // Cleanup after success removes the callback, so a later cancelTextToImage call
                // will not fire onCanceled.
                aigcCallback.onSuccess(taskId, queryResponse.getImageList());
                // 清理资源
                clearTaskResource(taskId);
              } else if (queryResponse.isProcessing()) {
                // 任务处理中，继续轮询
                TaggedLogger.log(new StringBuilder("doPolling: 任务处理中，taskId="), taskId, TAG);
                // Only an explicit processing state keeps polling. Any other state without images
                // ends the task.
                scheduleNextPolling(taskId, aigcCallback);
              } else {
                // 任务失败
                TaggedLogger.log(new StringBuilder("doPolling: 生图失败，taskId="), taskId, TAG);
                // Every failed-task state is reported as code 9003, with the server's description
                // in the message.
                aigcCallback.onError(taskId, AIGC_ERROR_QUERY_FAILED,
                        "生图失败：" + queryResponse.getStatusDesc());
                // 清理资源
                clearTaskResource(taskId);
              }
            } else {
              // HTTP 请求失败
              int code = response.code();
              // HTTP errors, including 401, do not end polling and use up rounds until the
              // 120-round limit.
              SobLog.d(TAG, "doPolling: HTTP失败，状态码=" + code);
              // 如果是401错误，触发token错误处理
              if (code == AIGC_ERROR_UNAUTHORIZED) {
                // A 401 is passed to tokenError, and polling continues, so the next round fetches
                // auth info again.
                AuthInfoManager.tokenError(mContext, authInfo);
              }
              // 继续下一轮轮询
              scheduleNextPolling(taskId, aigcCallback);
            }
            // Returning null leaves onResponse with nothing to handle, since every branch above
            // has already acted.
            return null;
          }
        });
      }

      @Override
      public void onLoadFailed() {
        // A failed auth fetch is retried on the next round instead of ending the task.
        SobLog.d(TAG, "doPolling: 拉取鉴权失败");
        // 继续下一轮轮询
        scheduleNextPolling(taskId, aigcCallback);
      }
    });
  }

  /**
   * 安排下一次轮询
   *
   * @param taskId       任务ID
   * @param aigcCallback 回调接口
   */
  private void scheduleNextPolling(String taskId, ITextToImageCallback aigcCallback) {
    // A new Handler is made on each call, so a pending delay cannot be removed from outside. The
    // cancel flag is checked when it fires instead. The delayed block runs on the main thread and
    // only submits work, while the query itself runs on the executor.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // 检查任务是否已取消
      if (mIsCanceledMap.getOrDefault(taskId, false)) {
        // After a cancel, the flag is the only entry left for this id, so removing it completes
        // cleanup without calling the callback.
        mIsCanceledMap.remove(taskId);
        return;
      }

      // 线程池已释放时不再提交轮询
      if (mExecutor.isShutdown()) {
        // After release, polling stops here quietly, and no further callback reaches the caller.
        return;
      }

      // 创建新的轮询任务
      Runnable pollingTask = () -> doPolling(taskId, aigcCallback);
      // The new runnable replaces the stored one, so cancelTextToImage's executor.remove targets
      // the instance now waiting in the queue.
      mPollingTaskMap.put(taskId, pollingTask);

      // 提交到线程池执行
      mExecutor.execute(pollingTask);
    }, AIGC_POLLING_INTERVAL);
  }

  /**
   * 清理任务相关资源
   *
   * @param taskId 任务ID
   */
  private void clearTaskResource(String taskId) {
    // All five entries for the id are removed, including the cancel flag. Callers that need the
    // flag to stay must store it again afterwards, as cancelTextToImage does.
    mTaskCallMap.remove(taskId);
    mPollingTaskMap.remove(taskId);
    mTaskCallbackMap.remove(taskId);
    mPollCountMap.remove(taskId);
    mIsCanceledMap.remove(taskId);
  }

  // ==================== 类成员变量 ====================

  // 存储taskId和网络请求的映射，用于取消请求
  private final ConcurrentHashMap<String, RequestCall> mTaskCallMap = new ConcurrentHashMap<>();
  // 存储taskId和轮询任务的映射，用于取消轮询
  private final ConcurrentHashMap<String, Runnable> mPollingTaskMap = new ConcurrentHashMap<>();
  // 存储taskId和回调的映射，用于取消时回调
  private final ConcurrentHashMap<String, ITextToImageCallback> mTaskCallbackMap = new ConcurrentHashMap<>();
  // 存储taskId和轮询次数的映射，用于控制轮询
  private final ConcurrentHashMap<String, Integer> mPollCountMap = new ConcurrentHashMap<>();
  // 存储taskId和取消状态的映射，用于轮询时检查(默认false-未取消）
  private final ConcurrentHashMap<String, Boolean> mIsCanceledMap = new ConcurrentHashMap<>();
}
