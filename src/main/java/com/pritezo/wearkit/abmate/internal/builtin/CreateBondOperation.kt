package com.pritezo.wearkit.abmate.internal.builtin

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import com.pritezo.wearkit.base.connector.BaseConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.utils.BondProfileHelper
import io.reactivex.rxjava3.core.Completable
import timber.log.Timber

/**
 * Bonds the connected earphone on Bluetooth Classic (for its audio) before the link counts as
 * connected. A refused bond is logged and the connection goes on.
 */
class CreateBondOperation(
    application: Application,
    adapter: BluetoothAdapter?,
) : BaseConnector.PreConnectedOperation<BaseConnection> {

    private val bondHelper = BondProfileHelper(application, adapter, BluetoothProfile.HEADSET, "AbMate#")

    override fun execute(connector: BaseConnector<out BaseConnection>, connection: BaseConnection): Completable {
        val device = connector.device ?: return Completable.complete()
        return bondHelper.createBond(device)
            .doOnError { Timber.tag("AbMate#Bond").w(it, "create bond failed") }
            .onErrorComplete()
    }
}
