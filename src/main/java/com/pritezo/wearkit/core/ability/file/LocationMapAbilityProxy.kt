/*
 * Passes offline map, EPO and location calls on to the current kit, and keeps a location provider
 * attached to whichever kit is current. setLocation(provider) stores the provider and the kit it
 * was set on. A subscription to observeProxyKit runs onProxyKitChanged for later kits, which takes
 * the provider off the old kit and puts it on the new one. release ends that subscription and
 * detaches the provider. setLocation(provider), onProxyKitChanged and the block in release all
 * lock on this object.
 */
package com.pritezo.wearkit.core.ability.file

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoTimeInfo
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.provider.WKEpoFileProvider
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONException
import java.io.File

internal class LocationMapAbilityProxy(private val kitManager: ProxyWearKit) : WKLocationMapAbility {

    /**
     * Subscribed as soon as the proxy is built and kept until release disposes it.
     */
    private val kitSubscription: Disposable = kitManager.observeProxyKit()
            // Skip the first emission, only react to later kit changes
            .skip(1)
            .subscribe {
                onProxyKitChanged(it)
            }

    /**
     * Holds the provider last passed to setLocation, or null. onProxyKitChanged reads it under the
     * lock to reattach it to each new kit.
     */
    @Volatile
    private var locationProvider: WKLocationProvider? = null

    // synchronized with this(LocationMapAbilityProxy)
    private var proxyKit: WKWearKit? = null

    override val compat: WKLocationMapAbility.Compat
        get() = kitManager.proxySubject.value!!.locationMapAbility.compat

    override fun requestOfflineMapSpace(): Single<WKDirSpace> {
        return kitManager.proxySubject.value!!.locationMapAbility.requestOfflineMapSpace()
    }

    override fun listOfflineMap(): Single<List<String>> {
        return kitManager.proxySubject.value!!.locationMapAbility.listOfflineMap()
    }

    override fun listOfflineMapInfos(): Single<List<WKFileInfo>> {
        return kitManager.proxySubject.value!!.locationMapAbility.listOfflineMapInfos()
    }

    @Throws(JSONException::class)
    override fun setOfflineMap(latitude: Double, longitude: Double, level: Int, id: String?): Observable<Int> {
        return kitManager.proxySubject.value!!.locationMapAbility.setOfflineMap(latitude, longitude, level, id)
    }

    @Throws(JSONException::class)
    override fun downloadOfflineMap(latitude: Double, longitude: Double, level: Int, file: File?): Observable<ProgressResult<File>> {
        return kitManager.proxySubject.value!!.locationMapAbility.downloadOfflineMap(latitude, longitude, level, file)
    }

    override fun pushOfflineMap(file: File, id: String?): Observable<Int> {
        return kitManager.proxySubject.value!!.locationMapAbility.pushOfflineMap(file, id)
    }

    override fun deleteOfflineMap(id: String): Completable {
        return kitManager.proxySubject.value!!.locationMapAbility.deleteOfflineMap(id)
    }

    @Synchronized
    override fun setLocation(provider: WKLocationProvider?) {
        this.locationProvider = provider
        // The provider is stored before this read, so if no kit is held the call throws
        // NullPointerException and locationProvider already holds the new provider.
        val proxyKit: WKWearKit = kitManager.proxySubject.value!!
        proxyKit.locationMapAbility.setLocation(provider)
        // The kit is remembered only while a provider is set, so after setLocation(null) neither
        // onProxyKitChanged nor release has an old kit to clear.
        this.proxyKit = if (provider == null) null else proxyKit
    }

    override fun setLocation(location: WKLocation): Completable {
        return kitManager.proxySubject.value!!.locationMapAbility.setLocation(location)
    }

    override fun updateEpo(force: Boolean): Observable<Int> {
        return kitManager.proxySubject.value!!.locationMapAbility.updateEpo(force)
    }

    override fun updateEpo(force: Boolean, provider: WKEpoFileProvider): Observable<Int> {
        return kitManager.proxySubject.value!!.locationMapAbility.updateEpo(force, provider)
    }

    override fun clearEpo(): Completable {
        return kitManager.proxySubject.value!!.locationMapAbility.clearEpo()
    }

    override fun requestEpoTime(): Single<WKEpoTimeInfo> {
        return kitManager.proxySubject.value!!.locationMapAbility.requestEpoTime()
    }

    @Synchronized
    private fun onProxyKitChanged(proxyKit: WKWearKit) {
        // Uses an identity check, so a repeated emission of the same kit is not cleared. For
        // example, with a provider on kit A and then kit B emitted, A gets setLocation(null), B
        // gets the provider and proxyKit becomes B.
        this.proxyKit?.let { oldProxyKit ->
            if (oldProxyKit !== proxyKit) {
                oldProxyKit.locationMapAbility.setLocation(null as WKLocationProvider?)
            }
        }
        locationProvider?.let {
            proxyKit.locationMapAbility.setLocation(it)
            this.proxyKit = proxyKit
        } ?: run {
            this.proxyKit = null
        }
    }

    // Stops following kit changes and clears the location provider
    fun release() {
        // Disposing first stops kit-change handling before the provider is cleared below. The
        // block holds the same lock as setLocation and onProxyKitChanged.
        kitSubscription.dispose()
        synchronized(this) {
            // The safe call covers the case where no provider was ever set. A second release also
            // finds proxyKit null and touches no kit.
            proxyKit?.locationMapAbility?.setLocation(null as WKLocationProvider?)
            this.proxyKit = null
            this.locationProvider = null
        }
    }

}
