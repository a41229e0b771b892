/*
 * Runs as a pre-connected step of a connector and, for one specific device project, starts a
 * bonded profile connection before the connection goes on. execute builds a deferred Completable,
 * so the permission, adapter and project checks run again on every subscription rather than once
 * at construction. Failures are reported as FcOperationException2, and ErrorMapper wraps an
 * IllegalStateException from the bonding helper into that same type.
 */
package com.pritezo.fitcloud.sdk.internal

import com.pritezo.fitcloud.sdk.exception.FcOperationException2
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.wearkit.base.connector.BaseConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.BondProfileHelper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Function

internal class BondConnectOperation(
    private val context: Context,
    private val adapter: BluetoothAdapter?,
    private val configFeature: ConfigFeature
) : BaseConnector.PreConnectedOperation<BaseConnection> {

    /**
     * On releases below Android 12 (API S) no runtime grant is needed, so this returns true
     * without asking the context.
     */
    private fun hasConnectPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun execute(
        connector: BaseConnector<out BaseConnection>,
        connection: BaseConnection
    ): Completable {
        return Completable.defer {
            val adapter = adapter
            // The permission check runs before the adapter check, so a missing grant is reported
            // even when the adapter is also null.
            if (!hasConnectPermission()) {
                Completable.error(FcOperationException2("Need BLUETOOTH_CONNECT permission"))
            } else if (adapter == null) {
                Completable.error(FcOperationException2("adapter is null"))
            } else {
                val device = connector.device
                val project = configFeature.deviceInfo.project
                // Any other project, or a connector with no device yet, skips bonding and
                // completes at once, so the connection goes on unchanged.
                if (device != null && project == "00000000527D") {
                    BondProfileHelper.bindConnect(context, adapter, device, 0x02, 0x04).mapError(ErrorMapper)
                } else {
                    Completable.complete()
                }
            }
        }
    }

    /**
     * 将 IllegalStateException 转换为 FcOperationException2，其他错误原样返回
     */
    private object ErrorMapper : Function<Throwable, Throwable> {
        /**
         * Only the top-level exception type is tested; an IllegalStateException that is merely the
         * cause of another error passes through untouched.
         */
        override fun apply(t: Throwable): Throwable {
            return when (t) {
                is IllegalStateException -> {
                    FcOperationException2(cause = t)
                }
                else -> t
            }
        }
    }
}
