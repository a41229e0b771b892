// Stand-in for the QQ Music OpenAPI SDK's CommonCmd (a vendor AAR that can't be had): the calls the
// app makes to bind to, authorize with and log in to the QQ Music app. Binding is a real bindService
// to the QQ Music app's API service; the authorization calls open the QQ Music app by its scheme.
package com.tencent.qqmusic.third.api.contract;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;

public final class CommonCmd {
    public static final String QQ_MUSIC_PACKAGE = "com.tencent.qqmusic";
    public static final String API_SERVICE_ACTION = "com.tencent.qqmusic.third.api.QQMusicApiService";

    private static volatile String platform = "";

    private CommonCmd() {
    }

    public static void init(String bindPlatform) {
        platform = bindPlatform;
    }

    public static boolean bindQQMusicApiService(Context context, String callerPackage, ServiceConnection connection) {
        Intent intent = new Intent(API_SERVICE_ACTION).setPackage(QQ_MUSIC_PACKAGE).putExtra("caller", callerPackage)
                .putExtra("platform", platform);
        try {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }

    public static int startProcessAndAuthForPrivacy(Context context, String appId, String callerPackage,
                                                    String encryptString, String callbackUrl) {
        return open(context, "startProcessAndAuthForPrivacy", appId, callerPackage, encryptString, callbackUrl, null);
    }

    public static int verifyCallerIdentity(Context context, String appId, String callerPackage,
                                           String encryptString, String scene, String callbackUrl) {
        return open(context, "verifyCallerIdentity", appId, callerPackage, encryptString, callbackUrl, scene);
    }

    public static Bundle loginQQMusic(Context context, String callerPackage, String appId, String scene,
                                      String encryptString, boolean verifyAfterLogin, String callbackUrl) {
        Bundle result = new Bundle();
        int code = open(context, verifyAfterLogin ? "loginAndVerify" : "login", appId, callerPackage, encryptString, callbackUrl, scene);
        result.putInt("code", code);
        return result;
    }

    /** 0 when the QQ Music app took the request, 2 when it is not installed. */
    private static int open(Context context, String cmd, String appId, String callerPackage, String encryptString,
                            String callbackUrl, String scene) {
        Uri.Builder uri = new Uri.Builder().scheme("qqmusic").authority("open").appendPath(cmd)
                .appendQueryParameter("appId", appId).appendQueryParameter("packageName", callerPackage)
                .appendQueryParameter("encryptString", encryptString).appendQueryParameter("callbackUrl", callbackUrl);
        if (scene != null) uri.appendQueryParameter("scene", scene);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(QQ_MUSIC_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName target = intent.resolveActivity(context.getPackageManager());
        if (target == null) return 2;
        context.startActivity(intent);
        return 0;
    }
}
