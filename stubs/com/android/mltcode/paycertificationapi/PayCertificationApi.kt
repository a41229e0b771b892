// Stand-in for the pay-certification library (vendor AAR, not served), the device certification
// that unlocks offline speech and pay. Like a licence server's stand-in it always refuses: init asks
// the device for its certificate through the given writer, and every answer handed to
// distributionData is refused with ERROR_NOT_CERTIFIED.
package com.android.mltcode.paycertificationapi

import android.content.Context
import com.android.mltcode.paycertification.call.VerificationListener

object PayCertificationApi {
    const val ERROR_NOT_CERTIFIED = 1

    private val CERTIFICATE_REQUEST = byteArrayOf(0x01)

    @JvmStatic
    fun init(context: Context, deviceName: String?, writer: (ByteArray) -> Boolean) {
        writer(CERTIFICATE_REQUEST.copyOf())
    }

    @JvmStatic
    fun distributionData(data: ByteArray, listener: VerificationListener) {
        listener.onError(ERROR_NOT_CERTIFIED)
    }
}
