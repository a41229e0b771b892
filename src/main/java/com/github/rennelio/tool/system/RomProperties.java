/*
 * Reads Android system properties by reflection on the hidden SystemProperties class, through one
 * shared instance.
 */
package com.github.rennelio.tool.system;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * 读取系统属性（android.os.SystemProperties）；未设置的属性为空字符串，读取失败时为 null
 */
public class RomProperties {

    private static final RomProperties INSTANCE = new RomProperties();

    public static RomProperties getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        try {
            // The method is looked up again on every call, and any failure, such as the class
            // being absent, is logged as a warning.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            Timber.tag("RomProperties").w(e);
            return null;
        }
    }
}
