/*
 * Tracks whether the SDK holds a valid licence and runs activation through LicenseNetworkManager.
 * The process-wide instance from getInstance validates the stored licence when it is built.
 * activate returns a cached licence when storageManager accepts it. Otherwise it claims a single
 * activation slot under activationLock, and either the network callback or cancelActivation
 * releases it. The activated flag comes from that first validation and from each activation
 * result, and isActivated reports it.
 */
package com.obmetor.rsvad.verify;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * SDK总license管理系统
 * 负责协调整个SDK的license验证流程
 * 使用异步网络请求实现
 */
public class SDKLicenseManager {
    /**
     * Set once by getInstance; the context passed in the first call is the one kept.
     */
    public static SDKLicenseManager instance;
    public Context context;
    public LicenseStorageManager storageManager;
    /**
     * Set at construction from the stored licence and overwritten by each activation result; a
     * cache hit in activate leaves it unchanged.
     */
    public boolean activated = false;
    
    // 用于防止并发激活和重复请求的锁
    public final Object activationLock = new Object();
    /**
     * Checked and set together with currentRequestId inside activationLock, so only one activation
     * is in flight at a time.
     */
    public volatile boolean activating = false;
    public volatile String currentRequestId = null;
    
    // 回调接口
    public interface LicenseCallback {
        void onSuccess(LicenseResponse.Data licenseData);
        void onError(int errorCode, String errorMessage);
    }
    
    // 激活状态结果类
    public static class ActivationStatus {
        public final boolean isActivated;
        public final String message;
        
        public ActivationStatus(boolean isActivated, String message) {
            this.isActivated = isActivated;
            this.message = message;
        }
    }
    
    public SDKLicenseManager(Context context) {
        this.context = context.getApplicationContext();
        this.storageManager = LicenseStorageManager.getInstance(context);
        
        // 检查是否有存储的license
        checkStoredLicense();
    }
    
    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized SDKLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new SDKLicenseManager(context);
        }
        return instance;
    }
    
    /**
     * 检查存储的license
     */
    public final void checkStoredLicense() {
        LicenseResponse.Data licenseData = storageManager.loadLicense();
        // With no stored licence, activated stays false.
        if (licenseData != null) {
            String deviceUniqueId = DeviceIdentifierGenerator.getDeviceUniqueId(context);
            activated = LicenseNetworkManager.getInstance().validateLicense(licenseData, deviceUniqueId);
        }
    }
    
    /**
     * 激活license（异步版本）
     */
    public void activate(String deviceName, String licenseCode, final LicenseCallback callback) {
        // 检查是否已经有有效的缓存
        LicenseResponse.Data cachedLicense = storageManager.loadLicense();
        // A cache hit calls back at once on the caller's thread without taking the activation
        // slot.
        if (storageManager.isCacheValid(deviceName, licenseCode, cachedLicense)) {
            Log.d("SDKLicenseManager", "Using cached license, skipping HTTP request");
            if (callback != null) {
                callback.onSuccess(cachedLicense);
            }
            return;
        }
        
        // 生成唯一 requestId
        final String requestId = deviceName + "_" + licenseCode + "_" + System.currentTimeMillis();
        
        // 重复请求检查
        synchronized (activationLock) {
            // 检查是否正在激活中
            if (activating) {
                // The second caller gets code -1 right away instead of waiting for the running
                // request.
                Log.w("SDKLicenseManager", "Activation already in progress, rejecting duplicate request");
                if (callback != null) {
                    callback.onError(-1, "Activation already in progress");
                }
                return;
            }
            
            // 检查 requestId 是否重复
            if (requestId.equals(currentRequestId)) {
                Log.w("SDKLicenseManager", "Duplicate activation request detected, ignoring");
                if (callback != null) {
                    callback.onError(-1, "Duplicate request");
                }
                return;
            }
            
            // 设置激活状态
            activating = true;
            // Every place that changes these two fields does so together under the lock.
            currentRequestId = requestId;
            Log.d("SDKLicenseManager", "Starting activation with requestId: " + requestId);
        }
        
        // 使用网络管理器发起激活请求
        LicenseNetworkManager.getInstance().activateLicense(
            deviceName,
            licenseCode,
            requestId,
            new LicenseNetworkManager.LicenseCallback() {
                @Override
                public void onSuccess(LicenseResponse.Data data) {
                    // 重置激活状态
                    synchronized (activationLock) {
                        // The slot is freed before the caller's callback runs, so that callback
                        // can start another activation.
                        activating = false;
                        currentRequestId = null;
                    }
                    
                    activated = true;
                    Log.d("SDKLicenseManager", "License activation successful");
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }
                
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // 重置激活状态
                    synchronized (activationLock) {
                        activating = false;
                        currentRequestId = null;
                    }
                    
                    // Any failure clears the flag, even when an earlier check had found a valid
                    // stored licence.
                    activated = false;
                    Log.w("SDKLicenseManager", "License activation failed: " + errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            }
        );
    }
    
    /**
     * 取消当前的激活请求
     */
    public void cancelActivation() {
        synchronized (activationLock) {
            if (activating) {
                Log.d("SDKLicenseManager", "Canceling activation request: " + currentRequestId);
                // Frees the slot at once, so a new activate does not wait for the cancelled
                // network result.
                LicenseNetworkManager.getInstance().cancelCurrentRequest();
                activating = false;
                currentRequestId = null;
            }
        }
    }
    
    /**
     * 检查激活状态
     */
    public ActivationStatus getActivationStatus() {
        // Reloads and validates on each call, so its answer can differ from the cached flag
        // returned by isActivated.
        LicenseResponse.Data licenseData = storageManager.loadLicense();
        if (licenseData == null) {
            return new ActivationStatus(false, "未找到许可证");
        }
        
        String deviceUniqueId = DeviceIdentifierGenerator.getDeviceUniqueId(context);
        boolean isValid = LicenseNetworkManager.getInstance().validateLicense(licenseData, deviceUniqueId);
        
        if (isValid) {
            return new ActivationStatus(true, "许可证有效");
        } else {
            return new ActivationStatus(false, "许可证无效");
        }
    }
    
    /**
     * 检查存储权限
     */
    public boolean hasStoragePermission() {
        // API 33 and above reports true without checking, API 29 to 32 checks read access, and
        // older versions check write access.
        if (Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 获取激活状态
     */
    public boolean isActivated() {
        return activated;
    }
    
    /**
     * 检查是否正在激活中
     */
    public boolean isActivating() {
        // The lock makes this read agree with the check-and-set in activate and cancelActivation.
        synchronized (activationLock) {
            return activating;
        }
    }
}
