package com.pritezo.wearkit.core.data

import android.app.Application
import com.pritezo.wearkit.apis.internal.DataShareManager

/**
 * The store of synced data that the kits share, opened on first use.
 */
internal class DataStore(private val application: Application) : Lazy<DataShareManager> {

    private val manager = lazy { DataShareManagerImpl(application) }

    override val value: DataShareManager
        get() = manager.value

    override fun isInitialized(): Boolean = manager.isInitialized()
}
