package com.pritezo.wearkit.apis;

import android.bluetooth.BluetoothDevice;

import com.pritezo.wearkit.apis.model.WKUserInfo;
import com.pritezo.wearkit.apis.model.core.WKDeviceType;
import com.pritezo.wearkit.base.connector.AuthMode;
import com.pritezo.wearkit.base.connector.AutoReconnectMode;
import com.pritezo.wearkit.base.connector.ConnectorError;
import com.pritezo.wearkit.base.connector.ConnectorState;
import com.pritezo.wearkit.base.connector.DisconnectedCause;
import com.pritezo.wearkit.base.connector.DisconnectedReason;
import com.pritezo.wearkit.base.utils.Optional;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * The connection to the device of one kit. The kits implement the getters as functions
 * ({@code override fun getConnectorState()}); callers read them as properties
 * ({@code connector.connectorState}).
 */
public interface WKConnector {

    /**
     * Connects to the device at address, authenticating in authMode with authCode (the bind code
     * or token, if any) as userId.
     */
    void connect(WKDeviceType type, String address, AuthMode authMode, String authCode, String userId);

    /** {@link #connect(WKDeviceType, String, AuthMode, String, String)} with the user's profile. */
    void connect(WKDeviceType type, String address, AuthMode authMode, String authCode, String userId,
                 boolean sex, int age, float height, float weight);

    /** Sets the user's profile on the device. */
    Completable setUserInfo(boolean sex, int age, float height, float weight);

    /** Reconciles the user's info with the device's: emits the device's copy when it is newer. */
    Maybe<WKUserInfo> syncUserInfo(WKUserInfo info);

    void disconnect();

    void reconnect();

    void close();

    /** Forgets the device (its auth, and its bond when removeBond), then closes. */
    Completable clear(boolean removeBond);

    WKDeviceType getDeviceType();

    String getDeviceToken();

    boolean isBindOrLogin();

    BluetoothDevice getDevice();

    ConnectorState getConnectorState();

    Observable<ConnectorState> observeConnectorState();

    Observable<ConnectorError> observeConnectorError();

    DisconnectedCause getDisconnectedCause();

    DisconnectedReason getDisconnectedReason();

    void setAutoReconnectMode(AutoReconnectMode mode);

    /** The shortest delay between reconnect attempts, in seconds. */
    void setAutoReconnectInterval(int seconds);

    boolean isAutoCreateBond();

    void setAutoCreateBond(boolean autoCreateBond);

    /** The device that may be bonded on Bluetooth Classic, if any. */
    BluetoothDevice getDeviceCanBond();

    Observable<Optional<BluetoothDevice>> observeDeviceCanBond();

    Single<Optional<BluetoothDevice>> createBond();

    Single<Optional<BluetoothDevice>> removeBond();
}
