// Stand-in for RxAndroidBle3 (not served): how a notification is switched on.
package com.polidea.rxandroidble3;

public enum NotificationSetupMode {
    DEFAULT,
    COMPAT,
    QUICK_SETUP
}
