/*
 * Builds an AiTextPacket from the given type, error code, text and completion flag. It sends the
 * packet through the connector as a UnitPacketOperation and returns the resulting Completable.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.operation.UnitPacketOperation
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.core.Completable

/**
 * infoType and errorCode become the packet's type and error fields unchanged.
 */
internal fun PbConnector.sendAiText(
    infoType: Int,
    errorCode: Int,
    content: String,
    completed: Boolean,
): Completable {
    return sendOperationCompletable(
        UnitPacketOperation(
            AiTextPacket(
                type = infoType,
                error = errorCode,
                text = content,
                completed = completed
            )
        )
    )
}
