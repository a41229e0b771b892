package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the vendor SDK's keep-alive contract, which KeepAliveManager implements. */
public interface IKeepAlive {
    boolean isIgnoringBatteryOptimizations(Context context);

    void jumpToSettings(Activity context);

    void setNotificationConfig(NotificationConfig notificationConfig);

    void startKeepAlive(Context context);

    void stopKeepAlive(Context context);
}
