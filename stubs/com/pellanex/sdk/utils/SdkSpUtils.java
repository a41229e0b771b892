/*
 * Before init, saves are dropped and reads give empty strings; the voice is saved as Gson JSON
 * under vc_speaker.
 */
package com.pellanex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.req.VcSpeaker;

/** Stand-in for the vendor SDK's preferences: string values and the cloned voice, in private preferences. */
public class SdkSpUtils {
    private static final SdkSpUtils INSTANCE = new SdkSpUtils();
    private SharedPreferences prefs;

    public static SdkSpUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("starburst_sdk", Context.MODE_PRIVATE);
    }

    public void saveValue(String key, String value) {
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public String getStringValue(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public void setVcSpeaker(VcSpeaker speaker) {
        saveValue("vc_speaker", new Gson().toJson(speaker));
    }

    public String getSdkPath() {
        return AiAgentSdk.getInstance().getSdkPath();
    }
}
