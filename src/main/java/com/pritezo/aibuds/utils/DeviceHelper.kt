/*
 * Maps wearkit connector states onto the app's FWConnectorState and lets a disabled adapter
 * override any connection state.
 */
package com.pritezo.aibuds.utils

import com.pritezo.aibuds.model.FWConnectorState
import com.pritezo.wearkit.base.connector.ConnectorState

class DeviceHelper {
    companion object{

        /**
         * The when has no else branch, so adding a ConnectorState value breaks compilation until
         * it is mapped here.
         */
        fun simpleState(state: ConnectorState): FWConnectorState {
            return when (state) {
                ConnectorState.DISCONNECTED -> FWConnectorState.DISCONNECTED
                ConnectorState.PRE_CONNECTING -> FWConnectorState.PRE_CONNECTING
                ConnectorState.CONNECTING -> FWConnectorState.CONNECTING
                ConnectorState.PRE_CONNECTED -> FWConnectorState.PRE_CONNECTED
                ConnectorState.CONNECTED -> FWConnectorState.CONNECTED
            }
        }

        /**
         * The adapter check wins: with the adapter off, CONNECTED still becomes BT_DISABLED;
         * otherwise connectorState passes through unchanged.
         */
        fun combineState(isAdapterEnabled: Boolean, connectorState: FWConnectorState): FWConnectorState {
            if (!isAdapterEnabled) {
                return FWConnectorState.BT_DISABLED
            }
            return connectorState
        }
    }
}
