/*
 * Keeps the host app running in the background through a foreground service with an ongoing
 * notification, and guides the user to the system settings that affect background running. A
 * lazily created singleton holds the notification config. startKeepAlive starts KeepAliveService,
 * whose onCreate reads that config from the singleton, creates the channel and calls
 * startForeground. Because the config is read only when the service is created,
 * setNotificationConfig must come before startKeepAlive for custom values to show; otherwise
 * defaults are built. checkAndPrompt shows a guidance dialog until the user confirms, storing that
 * choice in shared preferences. Each settings jump falls back to the app details page, then to a
 * toast.
 */
package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.pellanex.sdk.utils.SobLog;

/**
 * 应用保活管理器（SDK 版）
 * <p>
 * 单例模式，通过前台服务维持应用后台运行。
 */
public class KeepAliveManager implements IKeepAlive {

    private static final String TAG = "KeepAliveManager";

    private static final String PREF_NAME = "keep_alive_pref";
    /**
     * Once this key is true, checkAndPrompt never shows the dialog again unless the app's data is
     * cleared.
     */
    private static final String KEY_USER_CONFIRMED = "user_confirmed_auto_start";

    private static final String CHANNEL_ID = "KeepAliveChannel";
    /**
     * The same id is passed to every startForeground call, so the service keeps one notification
     * rather than stacking new ones.
     */
    private static final int NOTIFICATION_ID = 1001;

    // ===== 单例 =====
    private static volatile KeepAliveManager instance;
    /**
     * Stays null until setNotificationConfig is called; only read when KeepAliveService is
     * created.
     */
    private NotificationConfig notificationConfig;
    // 【标志位】默认 false，startKeepAlive 后才为 true
    private volatile boolean keepAliveEnabled = false;

    /**
     * Double-checked locking: the volatile field lets threads skip the lock once the instance
     * exists, while the inner check stops two threads that both saw null from creating two
     * instances.
     */
    public static KeepAliveManager getInstance() {
        if (instance == null) {
            synchronized (KeepAliveManager.class) {
                if (instance == null) {
                    instance = new KeepAliveManager();
                }
            }
        }
        return instance;
    }

    /**
     * The default is built anew on each call and not stored, so a later setNotificationConfig
     * still takes effect for the next service creation.
     */
    public NotificationConfig getSafeNotificationConfig() {
        if (notificationConfig != null) {
            return notificationConfig;
        }
        return new NotificationConfig.Builder()
                .setChannelId(CHANNEL_ID)
                .setChannelName("Background Service")
                .setTitle("Service Running")
                .setContent("Keeping app alive")
                .setIconResId(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * 检查电池优化白名单状态
     *
     * @param context Context
     * @return true = 已加入白名单，false = 未加入
     */
    @Override
    public boolean isIgnoringBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True means the system exempts this package from battery optimization (Doze
        // restrictions); the result reflects the app's own package name.
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * 跳转到厂商自启动设置页，方便用户开启自启动
     *
     * @param context Activity 上下文
     */
    @Override
    public void jumpToSettings(Activity context) {
        jumpToAutoStartSetting(context);
    }

    /**
     * 设置通知配置
     *
     * @param notificationConfig 通知配置
     */
    @Override
    public void setNotificationConfig(NotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    /**
     * 启动保活（无精确闹钟）
     * <p>
     * SDK 版：启动前台服务，无定时重启。
     * 调用 {@link #stopKeepAlive} 可停止服务。
     *
     * @param context Context（建议使用 ApplicationContext）
     * @see #stopKeepAlive(Context)
     */
    @Override
    public void startKeepAlive(Context context) {
        keepAliveEnabled = true;
        // The service is started through the application context. If it is already running,
        // onCreate is not run again, so a new config set in between is not applied.
        startKeepAliveService(context);
        SobLog.d(TAG, "KeepAlive foreground service started without exact alarm.");
    }

    /**
     * 停止保活
     * <p>
     * SDK 版：停止前台服务。
     *
     * @param context Context（建议使用 ApplicationContext）
     * @see #startKeepAlive(Context)
     */
    @Override
    public void stopKeepAlive(Context context) {
        keepAliveEnabled = false;

        Intent serviceIntent = new Intent(context, KeepAliveService.class);
        Context appContext = context.getApplicationContext();
        // Stopping through the application context matches how the service was started;
        // stopService on a service that is not running does nothing harmful.
        appContext.stopService(serviceIntent);

        SobLog.d(TAG, "KeepAlive stopped.");
    }

    private void startKeepAliveService(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, KeepAliveService.class);
        // startForegroundService requires the started service to call startForeground within a
        // short time limit, which KeepAliveService does at once in onCreate.
        appContext.startForegroundService(serviceIntent);
    }

    // ===================== 检查首次使用 =====================

    /**
     * 检查并弹窗（首次使用引导）
     * <p>
     * 在 Activity 中调用，引导用户开启自启动和忽略电池优化。
     *
     * @param activity 当前 Activity
     */
    public static void checkAndPrompt(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean confirmed = preferences.getBoolean(KEY_USER_CONFIRMED, false);
        // Missing key reads as false, so a fresh install always sees the dialog.
        if (!confirmed) {
            showConfirmDialog(activity);
        }
    }

    private static void showConfirmDialog(Activity context) {
        new AlertDialog.Builder(context)
                .setTitle("后台运行提示")
                .setMessage("为了保证应用在后台持续运行，请开启自动启动和忽略电池优化。\n"
                        + "您已经开启了吗？点击“已开启”将不再提示。")
                .setPositiveButton("已开启", (dialog, which) -> {
                    SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    // apply writes asynchronously, so the dialog closes without waiting for the
                    // disk write.
                    preferences.edit().putBoolean(KEY_USER_CONFIRMED, true).apply();
                    dialog.dismiss();
                })
                .setNegativeButton("去开启", (dialog, which) -> {
                    try {
                        // The negative button keeps the flag unset, so the dialog appears again on
                        // the next checkAndPrompt.
                        jumpToAutoStartSetting(context);
                    } catch (Exception e) {
                        jumpToAppDetailSetting(context);
                    }
                })
                .show();
    }

    // ===================== 厂商自启动跳转 =====================

    private static void jumpToAutoStartSetting(Activity context) {
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String packageName;
            String className;

            // The manufacturer string is matched by substring in this order and the first match
            // picks the target activity; any other manufacturer goes straight to the app details
            // page.
            if (manufacturer.contains("xiaomi")) {
                packageName = "com.miui.securitycenter";
                className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            } else if (manufacturer.contains("huawei")) {
                packageName = "com.huawei.systemmanager";
                className = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
            } else if (manufacturer.contains("oppo")) {
                packageName = "com.coloros.safecenter";
                className = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
            } else if (manufacturer.contains("vivo")) {
                packageName = "com.vivo.abe";
                className = "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity";
            } else {
                jumpToAppDetailSetting(context);
                return;
            }

            intent.setClassName(packageName, className);
            // resolveActivity returns null when the target component is not installed, which
            // avoids an ActivityNotFoundException and falls back instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                jumpToAppDetailSetting(context);
            }
        } catch (Exception e) {
            // startActivity can still throw, for example a SecurityException when the target
            // activity is not exported, so any failure falls back to the app details page.
            jumpToAppDetailSetting(context);
        }
    }

    private static void jumpToAppDetailSetting(Activity context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI selects this app's own entry on the system details screen.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            // Last fallback when even the standard details screen cannot be opened.
            Toast.makeText(context, "无法打开设置页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 前台服务
     * <p>
     * 启动后立即切到前台，确保在部分机型（Android 8.0+）下不因未及时调用
     * startForeground() 而被系统杀掉。
     */
    public static class KeepAliveService extends Service {

        @Override
        public void onCreate() {
            // Channel creation must precede startForeground, because the notification is posted to
            // that channel id.
            super.onCreate();
            NotificationConfig config = KeepAliveManager.getInstance().getSafeNotificationConfig();
            createNotificationChannel(config);
            startForeground(NOTIFICATION_ID, buildNotification(config));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // START_NOT_STICKY means that if the system kills the process, the service is not
            // recreated until something starts it again.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means the service cannot be bound; it is only started and stopped.
            return null;
        }

        private void createNotificationChannel(NotificationConfig config) {
            // Creating a channel whose id already exists does not change its importance, so a new
            // importance in the config has no effect on an existing channel.
            NotificationChannel channel = new NotificationChannel(
                    config.getChannelId(),
                    config.getChannelName(),
                    config.getImportance()
            );
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        private Notification buildNotification(NotificationConfig config) {
            PendingIntent pendingIntent = null;
            // getLaunchIntentForPackage returns null when the app has no launcher activity; then
            // the notification has no tap action.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
                // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and
                // replaces its extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, config.getChannelId())
                    .setSmallIcon(config.getIconResId())
                    .setContentTitle(config.getTitle())
                    .setContentText(config.getContent())
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setSilent(true)
                    .setShowWhen(false);

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }

            Notification notification = builder.build();
            // The flags are added after build so the notification stays ongoing and cannot be
            // cleared by the user's clear-all action.
            notification.flags |= Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_NO_CLEAR;
            return notification;
        }
    }
}
