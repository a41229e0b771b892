/*
 * Reads device configuration records by sending a request packet through the shared PbConnector
 * and decoding the reply's data bytes as a protobuf message. Every getter builds a ProtocolPacket
 * whose first argument is 2 and whose second argument is different for each getter. It hands the
 * packet to singleResponse and maps the reply with the matching parseFrom. The getters share only
 * the connector, so they can be called in any order.
 */
package com.pritezo.wearkit.prototb.internal.test

import com.pritezo.wearkit.prototb.apis.test.PbConfigGetTest
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.singleResponse
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._BloodOxygenConfig
import com.pritezo.wearkit.prototb.internal.pb._BloodPressureConfig
import com.pritezo.wearkit.prototb.internal.pb._Configs
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._DndConfig
import com.pritezo.wearkit.prototb.internal.pb._FunctionConfig
import com.pritezo.wearkit.prototb.internal.pb._GoalConfig
import com.pritezo.wearkit.prototb.internal.pb._HeartRateConfig
import com.pritezo.wearkit.prototb.internal.pb._NotificationConfig
import com.pritezo.wearkit.prototb.internal.pb._PressureConfig
import com.pritezo.wearkit.prototb.internal.pb._RaiseWakeupConfig
import com.pritezo.wearkit.prototb.internal.pb._UnitConfig
import com.pritezo.wearkit.prototb.internal.pb._WomenHealthConfig

import io.reactivex.rxjava3.core.Single

/**
 * Keeps no state besides the connector. Each call builds a fresh packet, so separate calls share
 * no request object.
 */
internal class PbConfigReader(
    private val connector: PbConnector,
) : PbConfigGetTest {

    /**
     * Each getter pairs its own second argument with its own parser. If two pairs were swapped,
     * protobuf would parse one message's bytes as another type, which often succeeds with wrong or
     * unknown fields rather than failing.
     */
    override fun getUnitConfig(): Single<_UnitConfig> {
        val packet = ProtocolPacket(
            2,
            5,
        )
        return connector.singleResponse(packet).map {
            // parseFrom throws InvalidProtocolBufferException on malformed bytes. Inside map,
            // RxJava turns that into the Single's error signal, so subscribers see onError instead
            // of a thrown exception.
            _UnitConfig.parseFrom(it.data)
        }
    }

    override fun getWomenHealthConfig(): Single<_WomenHealthConfig> {
        val packet = ProtocolPacket(
            2,
            21,
        )
        return connector.singleResponse(packet).map {
            // An empty data payload decodes to a _WomenHealthConfig with every field at its
            // default value, not an error, so callers cannot tell "nothing returned" from "all
            // defaults".
            _WomenHealthConfig.parseFrom(it.data)
        }
    }

    override fun getGoalConfig(): Single<_GoalConfig> {
        val packet = ProtocolPacket(
            2,
            7,
        )
        return connector.singleResponse(packet).map {
            _GoalConfig.parseFrom(it.data)
        }
    }

    override fun getRaiseWakeupConfig(): Single<_RaiseWakeupConfig> {
        val packet = ProtocolPacket(
            2,
            11,
        )
        return connector.singleResponse(packet).map {
            _RaiseWakeupConfig.parseFrom(it.data)
        }
    }

    /**
     * The second argument here is 2, the same as the first. It is not a copy mistake to repeat
     * across getters; only the second argument has to stay distinct.
     */
    override fun getDeviceInfo(): Single<_DeviceInfo> {
        val packet = ProtocolPacket(
            2,
            2,
        )
        return connector.singleResponse(packet).map {
            _DeviceInfo.parseFrom(it.data)
        }
    }

    override fun getFunctionConfig(): Single<_FunctionConfig> {
        val packet = ProtocolPacket(
            2,
            3,
        )
        return connector.singleResponse(packet).map {
            _FunctionConfig.parseFrom(it.data)
        }
    }

    override fun getDndConfig(): Single<_DndConfig> {
        val packet = ProtocolPacket(
            2,
            9,
        )
        return connector.singleResponse(packet).map {
            _DndConfig.parseFrom(it.data)
        }
    }

    override fun getHeartRateConfig(): Single<_HeartRateConfig> {
        val packet = ProtocolPacket(
            2,
            13,
        )
        return connector.singleResponse(packet).map {
            _HeartRateConfig.parseFrom(it.data)
        }
    }

    override fun getBloodOxygenConfig(): Single<_BloodOxygenConfig> {
        val packet = ProtocolPacket(
            2,
            17,
        )
        return connector.singleResponse(packet).map {
            _BloodOxygenConfig.parseFrom(it.data)
        }
    }

    override fun getBloodPressureConfig(): Single<_BloodPressureConfig> {
        val packet = ProtocolPacket(
            2,
            19,
        )
        return connector.singleResponse(packet).map {
            _BloodPressureConfig.parseFrom(it.data)
        }
    }

    override fun getPressureConfig(): Single<_PressureConfig> {
        val packet = ProtocolPacket(
            2,
            15,
        )
        return connector.singleResponse(packet).map {
            _PressureConfig.parseFrom(it.data)
        }
    }

    override fun getNotificationConfig(): Single<_NotificationConfig> {
        val packet = ProtocolPacket(
            2,
            23,
        )
        return connector.singleResponse(packet).map {
            _NotificationConfig.parseFrom(it.data)
        }
    }

    /**
     * Uses second argument 1 and fetches the combined _Configs message in one round trip rather
     * than calling the per-record getters one after another.
     */
    override fun getAllConfigs(): Single<_Configs> {
        val packet = ProtocolPacket(
            2,
            1,
        )
        return connector.singleResponse(packet).map {
            _Configs.parseFrom(it.data)
        }
    }
}
