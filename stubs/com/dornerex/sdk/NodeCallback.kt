// Stand-in for the glasses/watch vendor SDK's node callback (com.dornerex.sdk), not served: an app
// that SJUniWatch tells when the link drops and when a node it sent got no answer in time.
package com.dornerex.sdk

import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData

interface NodeCallback {
    fun onDisconnected()

    /** [nodeData] of the message [msgBean] got no answer in time. */
    fun onMessage(msgBean: MsgBean, nodeData: NodeData)
}
