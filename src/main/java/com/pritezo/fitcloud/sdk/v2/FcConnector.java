/*
 * Declares the public contract of a watch link. It covers the connect overloads that carry the
 * user's profile, the calls that close, disconnect and reconnect, bonding, and the state and error
 * streams. It also has getters for the feature objects that work over the link, and raw command
 * sending. Only the newDfuManager overload without a directory has a body here. Every other member
 * is left to the implementation.
 */
package com.pritezo.fitcloud.sdk.v2;

import android.bluetooth.BluetoothDevice;
import android.service.notification.NotificationListenerService;

import com.polidea.rxandroidble3.RxBleDevice;
import com.polidea.rxandroidble3.exceptions.BleException;
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection;
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager;
import com.pritezo.fitcloud.sdk.v2.features.FcAIChatFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcConfigFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcDataFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcLogFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcNaviFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcOpusFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcPreviewFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcProductionFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcSensorGameFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcSettingsFeature;
import com.pritezo.fitcloud.sdk.v2.features.FcSpecialFeature;
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.SpeechAigcFeature;
import com.pritezo.fitcloud.sdk.v2.log.FcDebugModeLogFeature;
import com.pritezo.wearkit.base.connector.AuthMode;
import com.pritezo.wearkit.base.connector.AutoReconnectMode;
import com.pritezo.wearkit.base.connector.BaseConnector;
import com.pritezo.wearkit.base.connector.ConnectorError;
import com.pritezo.wearkit.base.connector.ConnectorState;
import com.pritezo.wearkit.base.connector.DisconnectedCause;
import com.pritezo.wearkit.base.connector.DisconnectedReason;
import com.pritezo.wearkit.base.utils.Optional;

import java.io.File;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * The link to one watch: connecting with the user's login or bind, its state and errors, and the
 * features that work over it. Written in Java so that Kotlin callers read its getters as
 * properties.
 */
public interface FcConnector {

    /**
     * This is the only connect that takes an explicit AuthMode and token. The other overloads
     * choose between bind and login with a boolean.
     */
    void connect(String address, AuthMode authMode, String token, String userId,
                 boolean sex, int age, float height, float weight);

    /**
     * bindOrLogin selects one of the two auth exchanges. The four profile values come in the same
     * order as in setUserInfo.
     */
    void connect(String address, String userId, boolean bindOrLogin, boolean sex, int age, float height, float weight);

    /**
     * Same as the address form, for a caller that already holds the Android device object.
     */
    void connect(BluetoothDevice device, String userId, boolean bindOrLogin, boolean sex, int age, float height, float weight);

    /**
     * Same again, for a device the caller got from RxAndroidBle.
     */
    void connect(RxBleDevice device, String userId, boolean bindOrLogin, boolean sex, int age, float height, float weight);

    void close();

    void disconnect();

    void reconnect();

    void setAutoCreateBondClassic(boolean autoBond);

    Single<Optional<BluetoothDevice>> createBond();

    Single<Optional<BluetoothDevice>> removeBond();

    void setAutoCreateBond(boolean autoCreate);

    boolean isAutoCreateBond();

    /**
     * The wildcard lets an operation written for FcConnection or any of its supertypes be
     * registered.
     */
    void registerPreConnectedOperation(BaseConnector.PreConnectedOperation<? super FcConnection> operation);

    int getConnectionId();

    BluetoothDevice getDevice();

    ConnectorState getConnectorState();

    /** @deprecated Whether to use OTA should be determined based on your usage of newDfuManager */
    @Deprecated
    boolean isOtaIng();

    boolean isBindOrLogin();

    DisconnectedReason getDisconnectedReason();

    DisconnectedCause getDisconnectedCause();

    String getDeviceToken();

    long getNextRetryTime();

    void setAutoReconnectMode(AutoReconnectMode autoReconnectMode);

    void setAutoReconnectInterval(int time);

    Observable<ConnectorError> observerConnectorError();

    Observable<ConnectorState> observerConnectorState();

    Observable<Optional<BluetoothDevice>> observeDeviceCanBond();

    BluetoothDevice getDeviceCanBond();

    FcDebugModeLogFeature debugModeLogManager();

    BluetoothDevice getClassicDevice();

    BleException bleDisconnectException();

    FcDfuManager newDfuManager(boolean isDfu, File logCacheDir);

    default FcDfuManager newDfuManager(boolean isDfu) {
        // Passes a null log directory. FcDfuManager then copies the file into the application's
        // cache directory instead.
        return newDfuManager(isDfu, null);
    }

    FcSettingsFeature settingsFeature();

    FcSpecialFeature specialFeature();

    void mediaControlExitSilentMode();

    void musicControlNotificationListenerService(NotificationListenerService service);

    FcProductionFeature productionFeature();

    FcPreviewFeature newPreviewFeature();

    SpeechAigcFeature newSpeechAigcFeature();

    FcMessageFeature messageFeature();

    void telephonyControlPhoneStatePermission();

    FcNaviFeature naviFeature();

    FcConfigFeature configFeature();

    FcDataFeature dataFeature();

    FcOpusFeature fcOpusFeature();

    FcLogFeature logFeature();

    FcSensorGameFeature sensorGameFeature();

    /** @deprecated Use FcSDK.deviceAbility instead */
    @Deprecated
    FcAIChatFeature aiChatFeature();

    /**
     * Sends the four profile values outside of connect, in the same order as the last four connect
     * parameters.
     */
    Completable setUserInfo(boolean sex, int age, float height, float weight);

    void updateMediaPlayBack();

    /**
     * Builds one command from a group id, a function id and a data payload. The Completable
     * carries no reply data.
     */
    Completable sendRawCommand(byte groupId, byte functionId, byte[] data);

    /**
     * Like sendRawCommand, but it adds the group and function ids of the reply to wait for. The
     * Single carries that reply's bytes.
     */
    Single<byte[]> sendRawCommandWithResponse(byte groupId, byte functionId, byte[] data, byte respGroupId, byte respFunctionId);
}
