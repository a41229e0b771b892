package com.pritezo.wearkit.apis.ability.config;

import com.pritezo.wearkit.apis.model.config.WKFunctionConfig;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

/**
 * The device's function switches. A Java interface: the kits implement {@code getConfig()} as a
 * function, callers read {@code functionAbility.config}.
 */
public interface WKFunctionAbility {

    WKFunctionConfig getConfig();

    Observable<WKFunctionConfig> observeConfig(boolean replay);

    Completable setConfig(WKFunctionConfig config);
}
