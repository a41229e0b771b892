/*
 * Fetches a license over the network, acts only on the result of the newest request, and falls
 * back to a stored license when a request fails. activateLicense cancels any request in flight,
 * starts a new one, and its handlers ignore responses from a request that has since been replaced
 * or cancelled. A network license that passes validation is saved to storage. If the request fails
 * for any reason other than 4003, a valid stored license is used and a background retry is
 * started. The lock guards currentRequest for callers and callback threads alike.
 */
package com.obmetor.rsvad.verify;

import android.os.Build;

import com.obmetor.rsvad.L;
import com.obmetor.rsvad.RSVad;
import com.obmetor.rsvad.VadImpl;

import java.util.Date;

public class LicenseNetworkManager {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile LicenseNetworkManager instance;
    public volatile ModernLicenseRequest currentRequest;
    public final Object lock = new Object();

    public static LicenseNetworkManager getInstance() {
        if (instance == null) {
            synchronized (LicenseNetworkManager.class) {
                if (instance == null) {
                    instance = new LicenseNetworkManager();
                }
            }
        }
        return instance;
    }

    /**
     * 启动激活流程
     */
    public void activateLicense(String licenseKey, String machine_id, String fingerprint, LicenseCallback callback) {
        // 使用同步块确保线程安全
        synchronized (lock) {
            // 如果有正在进行的请求，先取消它
            if (currentRequest != null) {
                L.w("Canceling previous request before starting new one");
                currentRequest.cancel();
            }
            // The new request is installed while holding the lock, so no two activations can both
            // treat their request as current.
            currentRequest = new ModernLicenseRequest(RSVad.mContext);
        }

        // 保存当前请求的引用，用于后续校验
        final ModernLicenseRequest request = currentRequest;

        request.requestLicense(licenseKey, machine_id, Build.MODEL, VadImpl.modelName, fingerprint, new ModernLicenseRequest.LicenseCallback() {
            @Override
            public void onSuccess(LicenseResponse.Data data) {
                // 检查是否是最新的请求
                synchronized (lock) {
                    // Compared by identity; a later activateLicense or cancelCurrentRequest makes
                    // this request stale, and its result is dropped.
                    if (request != currentRequest) {
                        L.w("Received response from cancelled request, ignoring");
                        return;
                    }
                    // Cleared so a later activation or cancel does not try to cancel a request
                    // that has already finished.
                    currentRequest = null;
                }

                L.d("License request successful: " + data.toString());
                if (callback != null) {
                    // The empty key argument has no effect, because validateLicense never reads
                    // it. With a null callback the license is neither validated nor saved.
                    if (validateLicense(data, "")) {
                        callback.onSuccess(data);

                        LicenseStorageManager storageManager = LicenseStorageManager.getInstance();
                        // The license is saved only after it passes validation and the caller has
                        // been told.
                        storageManager.saveLicense(data.toJsonString());
                    } else {
                        callback.onError(4004, "ERROR_INVALID_LICENSE");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // 检查是否是最新的请求
                synchronized (lock) {
                    if (request != currentRequest) {
                        L.w("Received error from cancelled request, ignoring");
                        return;
                    }
                    currentRequest = null;
                }

                L.e("License request failed: code=" + errorCode + ", message=" + errorMessage);

                // 4003 is reported as an invalid key straight away, with no fallback to the stored
                // license.
                if (errorCode == 4003) {
                    if (callback != null) {
                        callback.onError(errorCode, "ERROR_INVALID_KEY");
                    }
                } else {
                    // 尝试从本地存储加载
                    LicenseStorageManager storageManager = LicenseStorageManager.getInstance();
                    LicenseResponse.Data cachedLicense = storageManager.loadLicense();
                    // loadLicense may return null, which validateLicense treats as invalid.
                    if (validateLicense(cachedLicense, "")) {
                        L.d("Network request failed but local license is valid, using local license");
                        if (callback != null) {
                            callback.onSuccess(cachedLicense);
                        }
                        // 启动后台重试
                        L.d("Starting background retry for license request");
                        // This retry request is not stored in currentRequest, so
                        // cancelCurrentRequest does not stop it.
                        new ModernLicenseRequest(RSVad.mContext).requestLicenseInBackground(licenseKey, machine_id, Build.MODEL, VadImpl.modelName, fingerprint,
                                new BackgroundRetryCallback(LicenseNetworkManager.this, licenseKey, machine_id));
                    } else {
                        L.e("Network request failed and no valid local license");
                        if (callback != null) {
                            callback.onError(4004, "Network request failed and no valid local license");
                        }
                    }
                }
            }
        });
    }

    /**
     * 验证授权信息是否有效
     */
    public boolean validateLicense(LicenseResponse.Data licenseData, String licenseKey) {
        if (licenseData == null) {
            return false;
        }

        try {
            // 验证时间
            long currentTimestamp = System.currentTimeMillis();

            // 获取过期日期
            String expiredDateStr = licenseData.getExpiredDate();
            Date expiredDate = licenseData.parseDate(expiredDateStr);
            // A missing or unparsable date throws here and ends in the catch block, which returns
            // false.
            long expireTimestamp = expiredDate.getTime();

            // 验证当前时间是否在允许的时间范围内
            if (currentTimestamp > expireTimestamp) {
                return false;
            }

            return true;
        } catch (Exception e) {
            L.e("License validation failed", e);
            return false;
        }
    }

    /**
     * 授权请求回调接口
     */
    public interface LicenseCallback {
        void onSuccess(LicenseResponse.Data licenseData);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * 取消当前请求
     */
    public void cancelCurrentRequest() {
        // Clearing currentRequest makes any late response from the cancelled request fail the
        // identity check and be ignored.
        synchronized (lock) {
            if (currentRequest != null) {
                L.d("Canceling current license request");
                currentRequest.cancel();
                currentRequest = null;
            }
        }
    }

}
