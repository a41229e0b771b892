/*
 * Discovers SJ watches through the SDK and turns each discovery result into a WKScanResult. Before
 * scanning, scan can check whether the platform would deliver results, judging by API level,
 * whether the host is a watch, the app's target SDK, the BLUETOOTH_SCAN manifest flags and whether
 * location is on. The returned stream stops SDK discovery whenever it ends or is disposed. Device
 * names are kept only if connect permission was held when the stream was built, and unnamed
 * results can be filtered out.
 */
package com.pritezo.wearkit.shenju

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.location.LocationManagerCompat
import com.base.sdk.entity.WmDeviceModel
import com.base.sdk.entity.common.WmDiscoverDevice
import com.base.sdk.entity.common.WmTimeUnit
import com.polidea.rxandroidble3.exceptions.BleScanException
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import timber.log.Timber

/**
 * Use [SJUniWatch.startDiscovery]
 */
class WatchScanner(private val sdk: SJUniWatch) : WKScanner {

    /**
     * Example: on API 30, not a watch, with targetSdk 28, location is required, so the result is
     * whether location is on. On API 28 with targetSdk 22 it is not required, and the result is
     * true. On API 31 and above, a watch or a never-for-location declaration returns true without
     * checking location.
     */
    fun isScanReady(): Boolean {
        val context: Context = sdk.mContext
        val apiVersion = Build.VERSION.SDK_INT
        val isWatch = isWatchDevice(context, apiVersion)
        val targetSdk = getTargetSdkVersion(context)
        if (apiVersion < 31) {
            // Below api 31 location services are needed for scanning, except on watches
            // and when both the device api is below 29 and targetSdk is below 23.
            val isLocationRequired = !isWatch && (apiVersion >= 29 || targetSdk >= 23)
            return !isLocationRequired || LocationManagerCompat.isLocationEnabled(
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            )
        }
        // Since api 31 (S) it's possible to declare that Bluetooth scanning is never used to gather location information.
        // If declared there'll be no need to enable location services.
        val isNeverForLocation = this.isBluetoothScanNeverForLocation(context)
        if (isWatch || isNeverForLocation) {
            return true
        }
        return LocationManagerCompat.isLocationEnabled(
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        )
    }

    private fun isWatchDevice(_context: Context, apiVersion: Int): Boolean {
        // FEATURE_WATCH is only consulted from API 20 up; below that the host always counts as not
        // a watch.
        return apiVersion >= 20 && _context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
    }

    private fun isBluetoothScanNeverForLocation(_context: Context): Boolean {
        try {
            val packageInfo = _context.packageManager.getPackageInfo(
                _context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            // With no requested permissions the count is 0, the loop is skipped, and the result is
            // false.
            val count = packageInfo.requestedPermissions?.size ?: 0
            for (index in 0 until count) {
                if (packageInfo.requestedPermissions!![index] == Manifest.permission.BLUETOOTH_SCAN) {
                    // Tests one bit of the flags entry at the same index as the BLUETOOTH_SCAN
                    // entry; that first match decides the result.
                    return packageInfo.requestedPermissionsFlags!![index] and 65536 != 0
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e, "Could not find application PackageInfo")
        }
        return false
    }

    private fun getTargetSdkVersion(_context: Context): Int {
        return try {
            val info = _context.packageManager.getApplicationInfo(_context.packageName, 0)
            info.targetSdkVersion
        } catch (_: Throwable) {
            // Any failure yields Int.MAX_VALUE, so the targetSdk >= 23 check passes and location
            // is required below API 31 on non-watch hosts.
            Int.MAX_VALUE
        }
    }

    override fun qrcode(content: String): WKQrCodeResult? {
        // QR codes are not supported, so this always returns null.
        return null
    }

    override fun scan(
        type: WKDeviceType,
        timeoutSec: Int,
        checkReady: Boolean,
        includeUnnamed: Boolean,
    ): Observable<WKScanResult> {
        require(type === WKDeviceType.SHEN_JU) { "WKShenJuKit not match $type" }
        // The check runs synchronously, so a not-ready state throws from scan itself instead of
        // arriving as an error in the Observable.
        if (checkReady && !isScanReady()) {
            throw BleScanException(4)
        }

        val hasConnectPermission: Boolean =
            sdk.mRxBleClient.isConnectRuntimePermissionGranted

        // doFinally calls stopDiscovery on completion, error or disposal, so a timeout or
        // unsubscribe always ends the SDK scan.
        val observable: Observable<WKScanResult> = sdk.startDiscovery(
            timeoutSec,
            WmTimeUnit.SECONDS,
            WmDeviceModel.SJ_WATCH,
            ""
        ).doFinally { sdk.stopDiscovery() }.map(ScanResultMapper(hasConnectPermission))
        return if (includeUnnamed) {
            observable
        } else {
            // Without connect permission every name is null, so this filter drops every result.
            observable.filter(HasNameFilter.NAMED_FILTER)
        }
    }

    private class HasNameFilter : Predicate<WKScanResult> {
        private fun hasName(result: WKScanResult): Boolean {
            val name: String? = result.name
            return !(name == null || name.isEmpty())
        }

        override fun test(result: WKScanResult): Boolean {
            return hasName(result)
        }

        companion object {
            val NAMED_FILTER: HasNameFilter = HasNameFilter()
        }
    }

    private class ScanResultMapper(private val hasConnectPermission: Boolean) :
        Function<WmDiscoverDevice, WKScanResult> {
        fun toScanResult(discoverDevice: WmDiscoverDevice): WKScanResult {
            // Without connect permission the name is left null and the device's name is never
            // read; the device and its signal strength are always passed on.
            val name: String? = if (hasConnectPermission) discoverDevice.device.name else null
            return WKScanResult(discoverDevice.device, name, discoverDevice.rss)
        }

        override fun apply(discoverDevice: WmDiscoverDevice): WKScanResult {
            return toScanResult(discoverDevice)
        }
    }
}
