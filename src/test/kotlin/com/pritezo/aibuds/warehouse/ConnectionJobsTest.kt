package com.pritezo.aibuds.warehouse

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.pritezo.aibuds.MyApplication
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.fitcloud.sdk.v2.FcSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** connectDevice, disConnectDevice, reconnectDevice and cancelConnectDevice, told on /event. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class ConnectionJobsTest : WatchStart() {

    @Test
    fun connectsBindsAndDisconnectsUnbinding() {
        connect()
        assertTrue(MyApplication.wearKit.rawSDK is FcSDK)
        assertEquals(listOf("DISCONNECTED", "CONNECTING", "PRE_CONNECTED", "CONNECTED"), state)
        // Bound (authType 0) as the user of the call, then the user: male, 33, 172 cm, 61.5 kg (in tenths).
        assertTrue(String(watch.next(3, 0x03).keyData!!).contains("user-7"))
        assertEquals(listOf<Byte>(1, 33, 0, 172.toByte(), 2, 103), watch.next(3, 0x05).keyData!!.toList())

        state.clear()
        dart.call("disConnectDevice")
        watch.next(3, 0x15)
        assertTrue("$state", dart.await { "DISCONNECTED" in state })
        assertEquals(null, MyApplication.wearKit.connector.device)
    }

    @Test
    fun reconnectsTheWatchKeptWhenBluetoothWentOff() {
        connect()
        state.clear()
        adapter(on = false)
        assertTrue("$state", dart.await { "BT_DISABLED" in state })
        assertEquals(ConnectorState.DISCONNECTED, MyApplication.wearKit.connector.connectorState)
        // The adapter is on again before its broadcast arrives: reconnectDevice connects the kept watch.
        shadowOf(bluetoothAdapter()).setEnabled(true)
        val reply = dart.call("reconnectDevice")
        assertTrue(dart.await { MyApplication.wearKit.connector.connectorState == ConnectorState.CONNECTED })
        assertFalse(reply.answered)
        adapter(on = true)
        assertTrue("$state", dart.await { state.last() == "CONNECTED" })

    }

    private fun bluetoothAdapter() =
        (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun adapter(on: Boolean) {
        shadowOf(bluetoothAdapter()).setEnabled(on)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        dart.idle()
    }

    @Test
    fun aFailedAttemptIsToldAndCancelStopsTheConnection() {
        // Listened to first: the channel subscribes on an io thread, and an error before that is not told.
        val errors = dart.listen("bluetoothError")
        // A call without the watch's address fails in the handler.
        assertEquals("error", dart.call("connectDevice", connectArguments() - "mac").errorCode)
        watch.peripheral.setConnectable(false)
        dart.call("connectDevice", connectArguments())
        assertTrue("$state", dart.await { "PRE_CONNECTING" in state })
        // The attempt failed (not an authentication): its reason is told by the DisconnectedReason's number.
        assertTrue("$errors", dart.await { errors.isNotEmpty() })
        assertEquals(listOf<Any?>(DisconnectedReason.ERROR_UNKNOWN.ordinal), errors)
        dart.call("cancelConnectDevice")
        assertTrue("$state", dart.await { state.last() == "DISCONNECTED" })
        assertEquals(null, MyApplication.wearKit.connector.device)
    }
}
