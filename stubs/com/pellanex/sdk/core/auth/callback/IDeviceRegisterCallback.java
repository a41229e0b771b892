package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;

/** Stand-in for the vendor SDK's device registration callback. */
public interface IDeviceRegisterCallback {
    void onDeviceRegisterSuccess(DeviceRegisterRespBean bean);

    void onDeviceRegisterFailed(String errorMessage);
}
