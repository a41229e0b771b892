/*
 * Supplies AbsTelephonyControl with a factory that builds TelephonyListener objects and exposes
 * the result as an FcFeature; the application and connector pass straight through to the base
 * class.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.app.Application
import android.content.Context
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import com.pritezo.fitcloud.sdk.v2.utils.notification.AbsTelephonyControl
import com.pritezo.fitcloud.sdk.v2.utils.notification.PhoneStateListenerFactory

internal class TelephonyControl(application: Application, connector: FcConnectorImpl)
    : AbsTelephonyControl<TelephonyListener>(application, connector, object : PhoneStateListenerFactory<TelephonyListener> {
    /**
     * Each call returns a new TelephonyListener bound to the context and connector it is given.
     */
    override fun createInstance(context: Context, connector: FcConnector): TelephonyListener {
        return TelephonyListener(context, connector)
    }
}), FcFeature
