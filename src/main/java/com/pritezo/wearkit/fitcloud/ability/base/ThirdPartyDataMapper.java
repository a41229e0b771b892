/*
 * Converts third-party data between the wearkit model and the SDK model in both directions,
 * copying the payload and mapping the type one for one. The to* methods only delegate to the map*
 * methods. Only STAR_BURST is handled, and any other type throws NoWhenBranchMatchedException, so
 * a new type in either enum needs a matching case in both switches.
 */
package com.pritezo.wearkit.fitcloud.ability.base;

import com.pritezo.fitcloud.sdk.model.FcThirdPartyData;
import com.pritezo.wearkit.apis.model.WKThirdPartyData;

import kotlin.NoWhenBranchMatchedException;

public final class ThirdPartyDataMapper {

    public static FcThirdPartyData toFcThirdPartyData(WKThirdPartyData wkData) {
        return mapToFcThirdPartyData(wkData);
    }

    public static FcThirdPartyData mapToFcThirdPartyData(WKThirdPartyData wkData) {
        FcThirdPartyData fcThirdPartyData;
        switch (wkData.getType()) {
            case STAR_BURST:
                fcThirdPartyData = new FcThirdPartyData(FcThirdPartyData.Type.STAR_BURST, wkData.getData());
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return fcThirdPartyData;
    }

    public static WKThirdPartyData toWkThirdPartyData(FcThirdPartyData fcData) {
        return mapToWkThirdPartyData(fcData);
    }

    public static WKThirdPartyData mapToWkThirdPartyData(FcThirdPartyData fcData) {
        WKThirdPartyData wkThirdPartyData;

        switch (fcData.getType()) {
            case STAR_BURST:
                wkThirdPartyData = new WKThirdPartyData(WKThirdPartyData.Type.STAR_BURST, fcData.getData());
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return wkThirdPartyData;
    }
}
