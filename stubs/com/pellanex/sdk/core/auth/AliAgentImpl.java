package com.pellanex.sdk.core.auth;

import android.content.Context;

import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.device.api.IAliAgent;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.utils.SobLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor SDK's IoT agent. It talks to the device in JSON messages named by "sid"
 * over the Bluetooth transport it is given:
 * <ul>
 * <li>FND: the device answers with productKey, deviceName, timestamp and password (its signature
 * for the token request), and the token request starts (AuthApiImpl.doConnect);</li>
 * <li>FGS: the device answers with code 0 when it holds its credentials;</li>
 * <li>TKN: token, timestamp and appId go to the device, which answers with the request signature
 * (sign), handed to AuthApiImpl.onSignUpdated.</li>
 * </ul>
 */
public class AliAgentImpl implements IAliAgent, IConnectCallback {
    private static final String TAG = "AliAgentImpl";
    /** The timestamp that the device signed the current request signature with. */
    public static String sGetSignTimestamp = "0";
    /** The timestamp that the device signed its token request with. */
    public static String sAuthTimestamp = "0";

    private final Context context;
    private IAliBt bt;
    private IFgsStateCheckCallback fgsCallback;

    public AliAgentImpl(Context context) {
        this.context = context;
    }

    @Override
    public void customBtImpl(IAliBt bt) {
        this.bt = bt;
        if (bt != null) {
            bt.setBtDataUploadCallback(this::onDataUpload);
        }
    }

    @Override
    public void deviceConnect() {
        send(message("FND"));
    }

    @Override
    public void checkFgsState(IFgsStateCheckCallback callback) {
        this.fgsCallback = callback;
        if (!send(message("FGS")) && callback != null) {
            this.fgsCallback = null;
            callback.onFgsCheckError("no device", -1);
        }
    }

    @Override
    public void getSignByTokenFromDevice(String token, String timestamp, String appId) {
        sGetSignTimestamp = timestamp;
        try {
            send(message("TKN").put("token", token).put("timestamp", timestamp).put("appId", appId));
        } catch (JSONException e) {
            SobLog.e(TAG, "TKN: " + e.getMessage());
        }
    }

    @Override
    public void disconnectLp() {
        AuthApiImpl.getInstance(context).disconnect();
    }

    /** A message from the device. */
    void onDataUpload(byte[] data) {
        try {
            JSONObject o = new JSONObject(new String(data, StandardCharsets.UTF_8));
            switch (o.optString("sid")) {
                case "FND":
                    sAuthTimestamp = o.getString("timestamp");
                    AuthApiImpl auth = AuthApiImpl.getInstance(context);
                    auth.addLpConnectStateCallback(this);
                    auth.doConnect(o.getString("productKey"), o.getString("deviceName"), o.getString("password"));
                    break;
                case "FGS":
                    IFgsStateCheckCallback cb = fgsCallback;
                    fgsCallback = null;
                    if (cb != null) {
                        int code = o.optInt("code", -1);
                        if (code == 0) cb.onFgsCheckSuccess();
                        else cb.onFgsCheckError(o.optString("msg"), code);
                    }
                    break;
                case "TKN":
                    AuthApiImpl.getInstance(context).onSignUpdated(o.getString("sign"));
                    break;
                default:
                    SobLog.d(TAG, "unknown sid " + o.optString("sid"));
            }
        } catch (JSONException e) {
            SobLog.e(TAG, "device message: " + e.getMessage());
        }
    }

    private JSONObject message(String sid) {
        try {
            return new JSONObject().put("sid", sid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean send(JSONObject o) {
        IAliBt transport = bt;
        if (transport == null) {
            SobLog.d(TAG, "no Bluetooth transport for " + o.optString("sid"));
            return false;
        }
        transport.sendData(o.toString().getBytes(StandardCharsets.UTF_8), null);
        return true;
    }

    @Override
    public void onIotConnected() {
        SobLog.d(TAG, "connected");
    }

    @Override
    public void onIotDisconnected() {
        SobLog.d(TAG, "disconnected");
    }

    @Override
    public void onIotConnectFailure(String errorMsg, int errorCode) {
        SobLog.d(TAG, "connect failure " + errorCode + " " + errorMsg);
    }

    @Override
    public void onAuthentication() {
        SobLog.d(TAG, "authenticated");
    }
}
