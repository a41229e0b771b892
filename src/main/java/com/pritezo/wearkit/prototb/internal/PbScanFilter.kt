/*
 * Limits BLE scan results to devices whose advertised company id is in a fixed set; the address
 * and name play no part in the decision.
 */
package com.pritezo.wearkit.prototb.internal

import com.pritezo.wearkit.base.scanner.BaseScanner
import com.pritezo.wearkit.prototb.apis.PbSDK

internal class PbScanFilter : BaseScanner.BaseFilter {

    override fun accept(address: String, name: String?, companyId: Int): Boolean {
        // The PbSDK.COMPANY_ID_ALL switch adds exactly one extra id, 4660, to the five that are
        // accepted otherwise.
        return if (PbSDK.COMPANY_ID_ALL) {
            companyId == 22355
                    || companyId == 22354
                    || companyId == 22353
                    || companyId == 22352
                    || companyId == 27242
                    || companyId == 4660
        } else {
            companyId == 22355
                    || companyId == 22354
                    || companyId == 22353
                    || companyId == 22352
                    || companyId == 27242
        }
    }
}
