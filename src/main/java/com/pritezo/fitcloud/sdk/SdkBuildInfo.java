/*
 * Fixed constants describing the SDK build: a release build with debugging switched off and a
 * snapshot version name.
 */
package com.pritezo.fitcloud.sdk;

public final class SdkBuildInfo {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pritezo.fitcloud.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.0.2.8-SNAPSHOT";
}
