// Stand-in for the glasses/watch vendor SDK's node-message types (com.dornerex.sdk.entity), not
// served. A node message carries a PayloadPackage: nodes (a 4-byte urn, a data format and data)
// under one action type.
package com.dornerex.sdk.entity

/** How a node's data reads; the wire value is the ordinal (NodeData.toBytes). */
enum class DataFormat { FMT_BIN, FMT_ERRCODE }

/** The action types of a request; [type] is the wire value. */
enum class RequestType(val type: Int) {
    REQ_TYPE_READ(1), REQ_TYPE_WRITE(2), REQ_TYPE_EXECUTE(3), REQ_TYPE_NOTIFY(4)
}

/** The action type of an answer to a request, one answer per node. */
enum class ResponseResultType(val type: Int) {
    RESPONSE_EACH(5)
}

/** A packet's divide flag (0 whole, 1 first, 2 middle, 3 last) and the index of its part. */
class DivideInfo(val flag: Byte, val sendCode: Short)

/** One block of a file sent to the device: its data, the data's CRC and its offset. */
class OtaCmdInfo(var payload: ByteArray, var offSet: Int) {
    var crc: Int = 0
}

/** A span of time, in milliseconds, whose health data is asked for. */
class SyncTime(val startTime: Long, val endTime: Long)
