package com.obmetor.rsvad.verify;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetor.rsvad.L;
import com.obmetor.rsvad.RSVad;

/**
 * Stand-in for the RSVad SDK's licence store: keeps the last licence the server gave (as JSON) in
 * private preferences. A stored licence counts only for the machine it was issued to and until it
 * expires.
 */
public class LicenseStorageManager {
    private static final String PREFS = "rsvad_license";
    private static final String KEY = "license";
    private static volatile LicenseStorageManager instance;
    private final SharedPreferences prefs;

    private LicenseStorageManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LicenseStorageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LicenseStorageManager.class) {
                if (instance == null) {
                    instance = new LicenseStorageManager(context);
                }
            }
        }
        return instance;
    }

    public static LicenseStorageManager getInstance() {
        return getInstance(RSVad.mContext);
    }

    public void saveLicense(String licenseJson) {
        prefs.edit().putString(KEY, licenseJson).apply();
    }

    public LicenseResponse.Data loadLicense() {
        String json = prefs.getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return LicenseResponse.Data.fromJsonString(json);
        } catch (Exception e) {
            L.e("stored licence unreadable", e);
            return null;
        }
    }

    /** The cached licence was issued for this machine code and has not expired. */
    public boolean isCacheValid(String licenseKey, String machineCode, LicenseResponse.Data data) {
        return data != null && machineCode != null && machineCode.equals(data.getLicCode())
                && LicenseNetworkManager.getInstance().validateLicense(data, licenseKey);
    }
}
