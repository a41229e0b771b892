/*
 * Fetches a licence record from a licence server with a JSON POST and hands the result to a
 * callback on the Android main thread. requestLicense checks connectivity and then submits
 * requestWithFallback to a single-thread executor. That method tries the primary URL once and,
 * after a failure that is not an RSVadException, tries the backup URL once.
 * requestLicenseInBackground follows the same order on its own executor, with up to five attempts
 * per URL. requestWithRetry loops over postJson, which sends the body with the bearer token, and
 * then over parseLicenseResponse, which builds LicenseResponse.Data. The shared cancelled flag,
 * requestFuture and activeConnection let cancel stop work at each checkpoint and close the open
 * socket.
 */
package com.obmetor.rsvad.verify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.obmetor.rsvad.L;
import com.obmetor.rsvad.RSVadException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * License 请求实现
 * 使用 HttpURLConnection + ExecutorService
 * 先请求主URL，失败后改用备份URL
 */
public class ModernLicenseRequest {
    
    /**
     * Static, so the token written by the latest requestLicense or requestLicenseInBackground call
     * on any instance is the one postJson puts in the Authorization header.
     */
    public static String accessToken = "";
    /**
     * Only read by the log line in cancel.
     */
    public String requestId;
    
    // 请求相关字段
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set by requestLicense so cancel can interrupt the worker; tasks from
     * requestLicenseInBackground are never stored here.
     */
    public volatile Future<?> requestFuture;
    /**
     * Set by postJson while a connection is open and cleared in its finally block; volatile
     * because cancel reads it from another thread.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Application context, used only for the connectivity check.
     */
    public Context context;
    
    /**
     * Every call into this interface from this class goes through runOnMainThread.
     */
    public interface LicenseCallback {
        void onSuccess(LicenseResponse.Data licenseData);
        void onError(int errorCode, String errorMessage);
    }
    
    /**
     * One worker thread, so requests started with requestLicense run one after another in
     * submission order.
     */
    public ExecutorService executor;
    public Handler mainHandler;
    
    /**
     * The system property rsvad.license.server (for example http://127.0.0.1:8080) replaces the
     * scheme and host of both licence servers, for runs and tests on this machine.
     */
    static String licenseUrl(String url) {
        // Read on every call, so changing the property affects the next request without a new
        // instance.
        String server = System.getProperty("rsvad.license.server");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https://[^/]+", server);
    }

    /**
     * 构造函数
     */
    public ModernLicenseRequest(Context context) {
        // Holding the application context keeps this object from pinning an Activity.
        this.context = context.getApplicationContext();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 在主线程执行回调
     */
    public final void runOnMainThread(Runnable task) {
        // Runs inline when already on the main thread and otherwise posts to the main looper, so
        // callbacks always arrive on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
    
    /**
     * 检查网络连接状态
     * @return true if network is available, false otherwise
     */
    public final boolean isNetworkAvailable() {
        // Each way the check can fail (no context, no ConnectivityManager, an exception) returns
        // true, so the request is still tried and a real network error shows up through the
        // fallback path instead.
        if (context == null) {
            L.e("LicenseRequest", "Context is null, assuming network is available");
            return true; // 无法检查时假设网络可用
        }
        
        try {
            // Use connectivity manager to check network status
            ConnectivityManager cm = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                L.e("LicenseRequest", "ConnectivityManager is null, assuming network is available");
                return true;
            }
            
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            L.d("LicenseRequest", "Network available: " + isConnected);
            return isConnected;
        } catch (Exception e) {
            L.e("LicenseRequest", "Failed to check network status, assuming network is available", e);
            return true; // 检查失败时假设网络可用
        }
    }
    
    /**
     * 取消当前请求
     */
    public void cancel() {
        // getAndSet makes repeated calls harmless: only the first call after requestLicense resets
        // the flag does any work.
        if (cancelled.getAndSet(true)) {
            return; // 已经取消过了
        }
        
        L.d("LicenseRequest", "Cancelling request: " + requestId);
        
        // 取消Future
        if (requestFuture != null) {
            // Passing true interrupts the worker thread, which turns a pending Thread.sleep in
            // requestWithRetry into a "Request interrupted" exception.
            requestFuture.cancel(true);
        }
        
        // 关闭连接
        if (activeConnection != null) {
            try {
                // Disconnecting from this thread makes a blocked read or write in postJson throw,
                // which ends the current attempt early.
                activeConnection.disconnect();
            } catch (Exception e) {
                L.e("LicenseRequest", "Error disconnecting connection during cancel", e);
            }
        }
    }
    
    /**
     * 先请求主URL一次，失败后改用备份URL请求一次
     */
    private void requestWithFallback(String deviceId, String deviceName, String licenseModules, 
                                     LicenseCallback callback) {
        // Every branch checks cancelled again before notifying, so a cancelled request gives no
        // callback. A cancel detected inside requestWithRetry arrives as a plain Exception and is
        // absorbed by the same check instead of falling through to the backup.
        try {
            // 检查是否已取消
            if (!cancelled.get()) {
                L.d("LicenseRequest", "Starting license request for device: " + deviceId);
                
                // 尝试主要URL（一次请求）
                LicenseResponse.Data data = requestWithRetry(licenseUrl("https://lic.license-server.example/api/v1/license/request"),
                        deviceId, deviceName, licenseModules, 1);
                // A cancel that lands after the primary call returns throws away its result.
                if (!cancelled.get()) {
                    L.d("LicenseRequest", "License request successful via primary API");
                    runOnMainThread(() -> notifySuccess(callback, data));
                    return; // 成功则退出
                }
            }
        } catch (RSVadException e) {
            // RSVadException 直接回调错误，不再尝试备份URL
            if (!cancelled.get()) {
                // This includes the 401 case mapped in requestWithRetry, so a rejected token is
                // not retried against the backup server.
                runOnMainThread(() -> notifyError(callback, e));
            }
        } catch (Exception e) {
            // 主URL失败，切换到备份URL，尝试一次
            if (!cancelled.get()) {
                L.e("LicenseRequest", "Primary API failed, trying backup API once", e);
                try {
                    // With maxRetries of 1 there is no sleep before this single backup attempt.
                    LicenseResponse.Data data = requestWithRetry(licenseUrl("https://lic2.license-server.example/api/v1/license/request"),
                            deviceId, deviceName, licenseModules, 1);
                    if (!cancelled.get()) {
                        L.d("LicenseRequest", "License request successful via backup API");
                        runOnMainThread(() -> notifyBackupSuccess(callback, data));
                    }
                } catch (RSVadException e1) {
                    if (!cancelled.get()) {
                        runOnMainThread(() -> notifyBackupError(callback, e1));
                    }
                } catch (Exception e1) {
                    // 备份URL也失败，所有URL都已尝试
                    if (!cancelled.get()) {
                        L.e("LicenseRequest", "Both primary and backup APIs failed", e1);
                        // The message here is normally "Failed after 1 attempts" from
                        // requestWithRetry; the default text only covers a null or empty message.
                        String errorMsg = e1.getMessage();
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "All license servers unavailable";
                        }
                        final String finalErrorMsg = errorMsg;
                        runOnMainThread(() -> notifyFailure(callback, finalErrorMsg));
                    }
                }
            }
        }
    }
    
    /**
     * 通知成功结果
     */
    private void notifySuccess(LicenseCallback callback, LicenseResponse.Data data) {
        // The notify helpers check cancelled again on the main thread because cancel can run
        // between the post and the run.
        if (callback != null && !cancelled.get()) {
            callback.onSuccess(data);
        }
    }
    
    /**
     * 通知错误结果
     */
    private void notifyError(LicenseCallback callback, RSVadException e) {
        if (callback != null && !cancelled.get()) {
            callback.onError(e.getErrorCode(), e.getMessage());
        }
    }
    
    /**
     * 通知失败结果
     */
    private void notifyFailure(LicenseCallback callback, String errorMsg) {
        if (callback != null && !cancelled.get()) {
            // Every non-RSVadException failure becomes code 500, e.g. "Request failed: Failed
            // after 1 attempts".
            callback.onError(500, "Request failed: " + errorMsg);
        }
    }
    
    /**
     * 通知备份请求成功结果
     */
    private void notifyBackupSuccess(LicenseCallback callback, LicenseResponse.Data data) {
        // Behaves the same as notifySuccess; only the calling path differs.
        if (callback != null && !cancelled.get()) {
            callback.onSuccess(data);
        }
    }
    
    /**
     * 通知备份请求错误结果
     */
    private void notifyBackupError(LicenseCallback callback, RSVadException e) {
        if (callback != null && !cancelled.get()) {
            callback.onError(e.getErrorCode(), e.getMessage());
        }
    }
    
    /**
     * 通知无网络结果
     */
    private void notifyNoNetwork(LicenseCallback callback) {
        if (callback != null && !cancelled.get()) {
            // Uses the same 500 code as a server failure, so callers tell the two apart only by
            // the message.
            callback.onError(500, "Request failed: No network connection");
        }
    }
    
    /**
     * 请求方法 - 单次请求架构
     * 主URL一次请求失败后立即使用备份URL一次请求
     */
    public void requestLicense(String access_token, String deviceId, String deviceName, 
                              String licenseModules, String requestId, 
                              LicenseCallback callback) {
        // Writes the static field, so the token is replaced for every instance.
        this.accessToken = access_token;
        this.requestId = requestId;
        // Clears a previous cancel so the instance can be reused; it must run before the submit or
        // the task would stop at its first check.
        this.cancelled.set(false);
        
        // 检查网络是否可用
        if (!isNetworkAvailable()) {
            L.e("LicenseRequest", "Network is not available");
            runOnMainThread(() -> notifyNoNetwork(callback));
            return;
        }
        
        // 提交任务到后台线程
        requestFuture = executor.submit(() -> {
            requestWithFallback(deviceId, deviceName, licenseModules, callback);
        });
    }
    
    /**
     * 后台重试机制
     * 先请求主URL，失败则请求备份URL，每个URL最多尝试5次
     */
    public void requestLicenseInBackground(String access_token, String deviceId, String deviceName, 
                                         String licenseModules, String requestId, 
                                         LicenseCallback callback) {
        this.accessToken = access_token;
        
        // 创建后台线程执行器
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        
        backgroundExecutor.submit(() -> {
            try {
                L.d("LicenseRequest", "Background retry: starting for device: " + deviceId);
                
                // Resolved once, so both phases use the property value read when the task starts.
                final String[] primaryUrl = {
                    licenseUrl("https://lic.license-server.example/api/v1/license/request")
                };
                
                final String[] backupUrl = {
                    licenseUrl("https://lic2.license-server.example/api/v1/license/request")
                };
                
                // 先尝试主URL（最多5次）
                try {
                    // Five attempts wait 10, 20, 30 and 40 seconds between tries, about 100
                    // seconds plus timeouts before the backup is tried.
                    LicenseResponse.Data data = requestWithRetry(primaryUrl[0], deviceId, deviceName, 
                                                               licenseModules, 5);
                    L.d("LicenseRequest", "Background retry: successful via primary API");
                    
                    // 成功，在主线程回调
                    runOnMainThread(() -> {
                        // These callbacks are posted without checking cancelled, unlike the notify
                        // helpers.
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    });
                    return; // 成功则退出
                    
                } catch (RSVadException e) {
                    // RSVadException 只记录日志，不再尝试备份URL
                    L.e("LicenseRequest", "Background retry: RSVadException from primary API", e);
                    // An RSVadException, such as the 401 mapping, ends the run with only a log
                    // entry; the callback gets nothing.
                    return;
                } catch (Exception e) {
                    L.e("LicenseRequest", "Background retry: primary API failed, trying backup API", e);
                }
                
                // 主URL失败，尝试备份URL（最多5次）
                try {
                    LicenseResponse.Data data = requestWithRetry(backupUrl[0], deviceId, deviceName, 
                                                               licenseModules, 5);
                    L.d("LicenseRequest", "Background retry: successful via backup API");
                    
                    // 成功，在主线程回调
                    runOnMainThread(() -> {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    });
                    
                } catch (Exception e) {
                    // Backup failures are only logged; this method never calls onError.
                    L.e("LicenseRequest", "Background retry: both APIs failed", e);
                }
                
            } finally {
                // 关闭执行器
                backgroundExecutor.shutdown();
            }
        });
    }
    
    /**
     * 尝试请求指定URL，带有重试机制
     */
    public final LicenseResponse.Data requestWithRetry(String baseUrl, String deviceId, String deviceName, 
                                                String licenseModules, int maxRetries) throws Exception {
        // Kept so the final exception carries the last attempt's failure as its cause.
        Exception lastException = null;
        
        // A maxRetries below 1 skips the loop and throws "Failed after 0 attempts" with a null
        // cause.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }
            
            try {
                L.d("LicenseRequest", "Attempt " + attempt + "/" + maxRetries + " for URL: " + baseUrl);
                
                // 尝试请求
                String response = postJson(baseUrl, deviceId, deviceName, licenseModules);
                
                if (cancelled.get()) {
                    throw new Exception("Request cancelled");
                }
                
                // 解析结果
                LicenseResponse.Data data = parseLicenseResponse(response);
                L.d("LicenseRequest", "Request successful on attempt " + attempt);
                return data;
                
            } catch (Exception e) {
                lastException = e;
                L.e("LicenseRequest", "Attempt " + attempt + " failed: " + e.getMessage());
                
                // 检查是否是401错误
                if (e.getMessage() != null && e.getMessage().contains("401")) {
                    throw new RSVadException(4003);
                }
                
                // No wait follows the last attempt, or any attempt once cancelled.
                if (attempt < maxRetries && !cancelled.get()) {
                    // 重试等待时间随尝试次数线性递增 (每次多10秒)
                    long delay = attempt * 10000L;
                    try {
                        L.d("LicenseRequest", "Waiting " + delay + "ms before retry");
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Thread.sleep clears the interrupt flag when it throws, so it is set
                        // again for code further up the stack.
                        Thread.currentThread().interrupt();
                        throw new Exception("Request interrupted", ie);
                    }
                }
            }
        }
        
        L.e("LicenseRequest", "All " + maxRetries + " attempts failed for URL: " + baseUrl);
        throw new Exception("Failed after " + maxRetries + " attempts", lastException);
    }
    
    /**
     * 发送 POST 请求
     */
    public final String postJson(String urlString, String deviceId, String deviceName, 
                          String licenseModules) throws Exception {
        if (cancelled.get()) {
            throw new Exception("Request cancelled");
        }
        
        // 构建 JSON payload
        JSONObject jsonPayload = new JSONObject();
        // In org.json, put with a null value removes the key, so a null argument leaves that field
        // out of the body.
        jsonPayload.put("device_id", deviceId);
        jsonPayload.put("device_name", deviceName);
        jsonPayload.put("license_modules", licenseModules);
        
        L.d("LicenseRequest", "Request URL: " + urlString);
        L.d("LicenseRequest", "Request body: " + jsonPayload.toString());
        
        // A malformed URL throws here before any connection is made, and callers treat it as an
        // ordinary failed attempt.
        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Published before the connection is configured, so cancel can disconnect it even
            // while it is connecting.
            activeConnection = connection; // 保存引用以便取消时可以关闭
            
            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }
            
            // 设置请求方法和头部
            connection.setRequestMethod("POST");
            
            // 使用 Bearer Token 认证
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "*/*");
            
            // 动态设置 Host header
            String host;
            try {
                // Taken from the URL actually used, so the header follows the backup URL or the
                // property override.
                host = new URL(urlString).getHost();
            } catch (Exception e) {
                L.e("LicenseRequest", "Failed to extract host from URL: " + urlString, e);
                // 使用默认的Host作为备份值，确保请求不会因为Host错误而完全失败
                host = "lic.license-server.example";
            }
            connection.setRequestProperty("Host", host);
            
            // 设置输出
            connection.setDoOutput(true);
            connection.setDoInput(true);
            
            // 设置超时
            connection.setConnectTimeout(10000); // 10秒
            connection.setReadTimeout(15000);    // 15秒
            
            // 写入请求体
            try (OutputStream os = connection.getOutputStream()) {
                if (cancelled.get()) {
                    throw new Exception("Request cancelled");
                }
                
                byte[] input = jsonPayload.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }
            
            // 获取响应码
            int responseCode = connection.getResponseCode();
            L.d("LicenseRequest", "Response Code: " + responseCode);
            
            if (cancelled.get()) {
                throw new Exception("Request cancelled");
            }
            
            // 读取响应
            InputStream inputStream = null;
            try {
                // A 2xx status reads the normal stream; any other status reads the error stream,
                // which is null when the server sent no body.
                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                
                if (inputStream == null) {
                    throw new Exception("HTTP Error " + responseCode + ": " + connection.getResponseMessage());
                }
                
                // try-with-resources 确保 BufferedReader 会被关闭
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    // readLine drops line breaks, so a multi-line body is joined without
                    // separators; JSON parsing is unaffected.
                    while ((responseLine = reader.readLine()) != null) {
                        if (cancelled.get()) {
                            throw new Exception("Request cancelled");
                        }
                        response.append(responseLine);
                    }
                    
                    String responseStr = response.toString();
                    L.d("LicenseRequest", "Response: " + responseStr);
                    
                    // 检查错误状态
                    if (responseCode >= 200 && responseCode < 300) {
                        return responseStr;
                    } else {
                        // The status code goes into the message because requestWithRetry looks for
                        // "401" in it.
                        throw new Exception("Server returned error " + responseCode + ": " + responseStr);
                    }
                }
            } finally {
                // 确保输入流被关闭
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        L.e("LicenseRequest", "Failed to close input stream", e);
                    }
                }
            }
            
        } finally {
            // Cleared before disconnecting so a late cancel no longer targets this connection.
            activeConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * 解析 License 响应
     */
    public final LicenseResponse.Data parseLicenseResponse(String jsonString) throws Exception {
        if (jsonString == null || jsonString.trim().isEmpty()) {
            throw new Exception("Empty response from server");
        }
        
        JSONObject json = new JSONObject(jsonString);
        // Only the "data" object is read; getString throws if lic_code, expired_date or lic_name
        // is missing, which counts as a failed attempt.
        if (json.has("data")) {
            JSONObject data = json.getJSONObject("data");
            LicenseResponse.Data licenseData = new LicenseResponse.Data();
            licenseData.setLicCode(data.getString("lic_code"));
            licenseData.setExpiredDate(data.getString("expired_date"));
            licenseData.setLicName(data.getString("lic_name"));
            return licenseData;
        } else {
            throw new Exception("Response missing 'data' field");
        }
    }
    
    /**
     * 关闭执行器
     */
    public void shutdown() {
        // Cancels first so the running task stops at its next check; after shutdown the executor
        // rejects new work, so a later requestLicense that passes the network check throws
        // RejectedExecutionException.
        cancel();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
