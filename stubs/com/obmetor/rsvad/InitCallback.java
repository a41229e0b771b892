package com.obmetor.rsvad;

/** Stand-in for the RSVad SDK's init result callback. */
public interface InitCallback {
    void onSuccess(int sceneType, Object info);

    void onFailure(int code, String msg);
}
