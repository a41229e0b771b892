/*
 * Tests the ProxyWearKit that buildWKWearKit makes from several builders, using fake kits built
 * from java.lang.reflect.Proxy. Each FakeKit answers interface calls by method name: Kotlin
 * property reads arrive as getX, and unknown methods return null. Its connector publishes states
 * through a BehaviorSubject and marks itself closed on close, and its file ability hands out a
 * subject the test can push to. The tests switch kits and check which kit's SDK, states and file
 * changes reach the proxy. They also check which connector gets closed, and what happens for a
 * type without a builder.
 */
package com.pritezo.wearkit.core

import android.app.Application
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileOp
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** The proxy kit that buildWKWearKit makes from several kits' builders, switching between them. */
@RunWith(RobolectricTestRunner::class)
class ProxyWearKitTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A kit of [type] whose connector reports [state] and records whether it was closed. */
    private class FakeKit(val type: WKDeviceType, initial: ConnectorState) {
        // A BehaviorSubject gives each new subscriber the current state first.
        val state: BehaviorSubject<ConnectorState> = BehaviorSubject.createDefault(initial)
        var closed = false

        val connector: WKConnector = proxy(WKConnector::class.java) { name, _ ->
            when (name) {
                "getConnectorState" -> state.value
                "observeConnectorState" -> state
                "close" -> { closed = true; null }
                else -> null
            }
        }

        val fileChanges: PublishSubject<WKFileChange> = PublishSubject.create()
        // Only observeFileChange returns something; every other call on the file ability returns
        // null.
        private val files: WKFileAbility = proxy(WKFileAbility::class.java) { name, _ ->
            if (name == "observeFileChange") fileChanges else null
        }

        // getSession and getPlayer return proxies, whose methods all return null, instead of null.
        private val speech: WKSpeechAiAbility = proxy(WKSpeechAiAbility::class.java) { name, _ ->
            when (name) {
                "getSession" -> proxy(WKSpeechAiAbility.Session::class.java) { _, _ -> null }
                "getPlayer" -> proxy(WKSpeechAiAbility.Player::class.java) { _, _ -> null }
                else -> null
            }
        }

        val kit: WKWearKit = proxy(WKWearKit::class.java) { name, _ ->
            when (name) {
                "getConnector" -> connector
                "getSpeechAiAbility" -> speech
                "getFileAbility" -> files
                "getRawSDK" -> "sdk-$type"
                else -> null
            }
        }

        fun builder(application: Application) = object : WKWearKit.Builder {
            override val deviceType = type
            override val application = application
            // build ignores both arguments and always returns the same kit.
            override fun build(dataShareManager: Lazy<out DataShareManager>, bluetoothHelper: BluetoothHelper) = kit
        }

        companion object {
            @Suppress("UNCHECKED_CAST")
            fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
                Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                    when (method.name) {
                        "equals" -> self === args!![0]
                        "hashCode" -> System.identityHashCode(self)
                        "toString" -> type.simpleName
                        else -> answer(method.name, args)
                    }
                } as T
        }
    }

    @Test
    fun switchingKitsClosesTheOldConnectorAndFollowsTheNewOne() {
        val fit = FakeKit(WKDeviceType.FIT_CLOUD, ConnectorState.CONNECTED)
        val shenJu = FakeKit(WKDeviceType.SHEN_JU, ConnectorState.DISCONNECTED)
        // The cast gives access to switchKit and observeRawSDK.
        val wearKit = buildWKWearKit(listOf(fit.builder(app), shenJu.builder(app))) as ProxyWearKit

        // The first builder's kit is the one in use.
        assertEquals("sdk-FIT_CLOUD", wearKit.rawSDK)
        assertEquals(ConnectorState.CONNECTED, wearKit.connector.connectorState)
        val states = wearKit.connector.observeConnectorState().test()
        val sdks = wearKit.observeRawSDK().test()

        // switchKit returns the kit it switches to.
        assertSame(shenJu.kit, wearKit.switchKit(WKDeviceType.SHEN_JU))

        assertTrue(fit.closed)
        assertFalse(shenJu.closed)
        assertEquals("sdk-SHEN_JU", wearKit.rawSDK)
        assertEquals(ConnectorState.DISCONNECTED, wearKit.connector.connectorState)
        // The old kit's later states no longer reach the proxy's subscribers; the new kit's do.
        fit.state.onNext(ConnectorState.DISCONNECTED)
        shenJu.state.onNext(ConnectorState.CONNECTING)
        // The BehaviorSubject of the new kit replays its DISCONNECTED at once after the switch.
        // The old kit's later DISCONNECTED never shows up.
        states.assertValues(ConnectorState.CONNECTED, ConnectorState.DISCONNECTED, ConnectorState.CONNECTING)
        sdks.assertValues("sdk-FIT_CLOUD", "sdk-SHEN_JU")

        // Switching to the kit in use closes nothing and emits nothing.
        wearKit.switchKit(WKDeviceType.SHEN_JU)
        assertFalse(shenJu.closed)
        sdks.assertValueCount(2)
    }

    @Test
    fun fileChangesComeFromTheKitInUseAfterASwitch() {
        val fit = FakeKit(WKDeviceType.FIT_CLOUD, ConnectorState.CONNECTED)
        val shenJu = FakeKit(WKDeviceType.SHEN_JU, ConnectorState.DISCONNECTED)
        val wearKit = buildWKWearKit(listOf(fit.builder(app), shenJu.builder(app))) as ProxyWearKit
        // Subscribed before the switch, yet it must follow the new kit's changes afterwards.
        val changes = wearKit.fileAbility.observeFileChange().test()

        wearKit.switchKit(WKDeviceType.SHEN_JU)
        fit.fileChanges.onNext(WKFileChange(WKFileOp.DELETE, "/old"))
        shenJu.fileChanges.onNext(WKFileChange(WKFileOp.DELETE, "/new"))
        // Only the change from the kit in use after the switch gets through.
        changes.assertValue(WKFileChange(WKFileOp.DELETE, "/new"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun switchingToAKitWithoutBuilderFails() {
        val fit = FakeKit(WKDeviceType.FIT_CLOUD, ConnectorState.CONNECTED)
        val wearKit = buildWKWearKit(listOf(fit.builder(app), FakeKit(WKDeviceType.SHEN_JU, ConnectorState.CONNECTED).builder(app))) as ProxyWearKit
        // The finally block checks, before the expected exception reaches JUnit, that a failed
        // switch leaves the current kit open.
        try {
            wearKit.switchKit(WKDeviceType.AB_MATE)
        } finally {
            assertFalse(fit.closed)
        }
    }
}
