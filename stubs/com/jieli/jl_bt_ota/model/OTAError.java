// Stand-in for JieLi's OTA library (vendor AAR, not served): the library's errors.
package com.jieli.jl_bt_ota.model;

import com.jieli.jl_bt_ota.model.base.BaseError;

public class OTAError extends BaseError {
    public OTAError(int code, int subCode, String message) {
        super(code, subCode, message);
    }

    public static OTAError buildError(int code, int subCode, String message) {
        return new OTAError(code, subCode, message);
    }
}
