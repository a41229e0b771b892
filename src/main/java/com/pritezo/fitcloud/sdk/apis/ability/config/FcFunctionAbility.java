package com.pritezo.fitcloud.sdk.apis.ability.config;

import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

/**
 * The function switches of the watch. Written in Java so that Kotlin callers read the config as
 * a property.
 */
public interface FcFunctionAbility {

    FcFunctionConfig getConfig();

    Observable<FcFunctionConfig> observeConfig(boolean withCurrent);

    Completable setConfig(FcFunctionConfig config);
}
