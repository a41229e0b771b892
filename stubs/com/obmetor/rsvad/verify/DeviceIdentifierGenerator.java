package com.obmetor.rsvad.verify;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lic.RsLic;

/** Stand-in for the RSVad SDK's device fingerprint: the hash of the Android id and the build's maker and model. */
public final class DeviceIdentifierGenerator {
    public static String getDeviceUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return RsLic.GetMachineId(androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL).substring(0, 32);
    }
}
