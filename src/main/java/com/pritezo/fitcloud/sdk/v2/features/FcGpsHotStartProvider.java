package com.pritezo.fitcloud.sdk.v2.features;

import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoInfo;
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo;
import com.pritezo.wearkit.base.utils.Optional;

import java.io.File;

import io.reactivex.rxjava3.core.Single;

/**
 * Gives the GPS hot start its satellite data and the phone's position; where to keep the files and
 * whether to log.
 */
public interface FcGpsHotStartProvider {

    Single<Optional<FcGpsLocationInfo>> requestGpsLocationInfo();

    Single<Optional<FcGpsEpoInfo>> requestGpsEpoInfo();

    File getFileDir();

    boolean getLogEnabled();
}
