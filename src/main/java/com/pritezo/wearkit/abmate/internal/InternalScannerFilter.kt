/*
 * Accepts a scanned device only when its company id matches one of the six ids declared on
 * AbMateSDK. Address and name are ignored, so a matching id passes whatever the device is called.
 */
package com.pritezo.wearkit.abmate.internal

import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.base.scanner.BaseScanner

internal class InternalScannerFilter : BaseScanner.BaseFilter {
    override fun accept(address: String, name: String?, companyId: Int): Boolean {
        return companyId == AbMateSDK.COMPANY_ID_ZG ||
                companyId == AbMateSDK.COMPANY_ID_ZE ||
                companyId == AbMateSDK.COMPANY_ID_ZS ||
                companyId == AbMateSDK.COMPANY_ID_ZM ||
                companyId == AbMateSDK.COMPANY_ID_ZH ||
                companyId == AbMateSDK.COMPANY_ID_JW
    }
}
