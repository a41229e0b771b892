/*
 * Connects the contacts ability to command 2 packets on the connector. Common contacts are sent
 * through ContactsCommonEncoder under key 59. They are read with key 58, and ContactsCommonParser
 * merges the reply chunks into one list. Emergency contacts use a single packet each way, key 61
 * to write and key 60 to read. MAX_CONTACTS caps both: emergency items are truncated to it, and it
 * is the encoder's chunk size. Contact change events never arrive, and every contact-image call
 * fails with WKUnsupportedException.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import android.util.SparseArray
import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKContacts
import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.CommonResponseOperation
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._ContactCommon
import com.pritezo.wearkit.prototb.internal.pb._ContactEmergency
import com.pritezo.wearkit.prototb.internal.pb._ContactItem
import com.pritezo.wearkit.prototb.internal.requestOperation
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.io.File

internal class ContactsAbilityImpl(
    private val connector: PbConnector
) : WKContactsAbility {

    override val compat: WKContactsAbility.Compat = object : WKContactsAbility.Compat {

        // Taken straight from the device limits, with no ability flag check.
        override val contactsCommonMaxNumber: Int
            get() = connector.configFeature.getDeviceInfo().limits.contact

        // Ability index 7: emergency contacts
        override val contactsEmergencyMaxNumber: Int
            get() {
                // Reports one emergency slot when flag 7 is set or when the device allows any
                // common contacts. Otherwise it reports 0.
                return if (PbDeviceAbility.isAbilityFlagSet(
                        connector.configFeature.getDeviceInfo(),
                        "connector.configFeature.getDeviceInfo().ability",
                        7
                    ) || contactsCommonMaxNumber > 0
                ) 1 else 0
            }

        // Always 0, matching the image methods, which all fail as unsupported.
        override val contactsImageMaxNumber: Int
            get() = 0
    }

    override fun observeContactsChange(): Observable<WKContactsAll> {
        // Never emits, never completes and never errors.
        return Observable.never()
    }

    override fun observeSOS(): Observable<Any> {
        return connector.packetSubject.filter(SosPacketFilter).map(SosPacketMapper)
    }

    override fun setContactsCommon(common: WKContactsCommon): Completable {
        // The encoder splits the list into packets and the wrapping operation handles the device's
        // responses.
        return connector.sendOperationCompletable(CommonResponseOperation(ContactsCommonEncoder(common)))
    }

    override fun setContactsEmergency(emergency: WKContactsEmergency): Completable {
        val builder = _ContactEmergency.newBuilder()
            .setIsEnabled(emergency.isEnabled)
        // Items past the fourteenth are dropped silently. A null or empty list still sends the
        // enabled flag, with no items.
        emergency.items?.take(MAX_CONTACTS)?.let {
            if (it.isNotEmpty()) {
                it.forEach {
                    builder.addItems(it.toContactItem())
                }
            }
        }
        val message = builder.build()
        Timber.tag(TAG).i("set emergency contacts:%s", message.toString())
        val packet = ProtocolPacket(
            2, 61,
            message.toByteArray()
        )
        // Sent as key 61 and bounded by the connector's timeout.
        return connector.sendPacketWithTimeout(packet)
    }

    override fun requestContactsCommon(): Single<WKContactsCommon> {
        // The request is key 58 with no payload. The decoder collects the reply chunks into one
        // message.
        val operation = DecodingPacketOperation(
            ProtocolPacket(
                2, 58,
            ),
            ContactsCommonParser()
        )
        return connector.requestOperation(operation).map {
            WKContactsCommon(items = it.itemsList.toWKContacts())
        }
    }

    /**
     * A null list stays null, and an empty list becomes an empty list.
     */
    private fun List<_ContactItem>?.toWKContacts(): List<WKContacts>? {
        return if (this != null) {
            ArrayList<WKContacts>(this.size).also { list ->
                this.forEach {
                    list.add(WKContacts(name = it.name, number = it.phone))
                }
            }
        } else {
            null
        }
    }

    override fun requestContactsEmergency(): Single<WKContactsEmergency> {
        val packet = ProtocolPacket(2, 60)
        // If parseFrom throws inside map, RxJava delivers the exception as the Single's error.
        return connector.requestPacket(packet).map {
            val data = _ContactEmergency.parseFrom(it.data)
            Timber.tag(TAG).i("get emergency contacts:%s", data.toString())
            WKContactsEmergency(
                isEnabled = data.isEnabled,
                items = data.itemsList.toWKContacts()
            )
        }
    }

    override fun setContactsImage(number: String, file: File): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteContactsImage(number: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestContactsHasImage(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * totalLength counts items, not bytes, so from and to are item indices. sliceBytes encodes
     * items from through to minus one as one _ContactCommon message.
     */
    private class ContactsCommonEncoder(private val contacts: WKContactsCommon) : ChunkedPacketOperation.PacketEncoder {

        private val maxItems = MAX_CONTACTS

        override val cmd: Byte
            get() = 2

        override val key: Byte
            get() = 59

        /**
         * A null item list counts as zero items.
         */
        override val totalLength: Int
            get() = contacts.items?.size ?: 0

        override val maxChunkSize: Int
            get() = maxItems

        override fun sliceBytes(from: Int, to: Int): ByteArray {
            val builder = _ContactCommon.newBuilder()
            // A null item list encodes an empty message.
            contacts.items?.run {
                for (i in from until to) {
                    builder.addItems(this[i].toContactItem())
                }
            }
            val message = builder.build()
            Timber.tag(TAG).i("set common contacts:%s", message.toString())
            return message.toByteArray()
        }
    }

    internal class ContactsCommonParser : DecodingPacketOperation.SparsePacketDecoder<_ContactCommon>() {
        override fun buildResult(list: SparseArray<_ContactCommon>): _ContactCommon {
            // The chunk at key 0 is the base. A single chunk is returned unchanged.
            val result = list[0]
            if (list.size() == 1) {
                Timber.tag(TAG).i("get common contacts:%s", result.toString())
                return result
            }
            //merge
            val resultBuilder = result.toBuilder()
            // Looks up keys 1 through size minus one and skips any key that is missing. Chunks at
            // keys 0, 1 and 2 yield key 0's items, then key 1's, then key 2's.
            for (i in (1 until list.size())) {
                val r = list[i]
                if (r != null) {
                    resultBuilder.addAllItems(r.itemsList)
                }
            }
            val merged = resultBuilder.build()
            Timber.tag(TAG).i("get common contacts:%s", merged.toString())
            return merged
        }

        override fun parseBytes(bytes: ByteArray): _ContactCommon {
            // Decodes the payload of one reply chunk.
            return _ContactCommon.parseFrom(bytes)
        }
    }

    companion object {
        private const val TAG = "Pb#Contacts"

        /**
         * Serves both as the emergency list cap and as the common-contacts chunk size.
         */
        private const val MAX_CONTACTS = 14
    }
}

/** A contact as the device keeps it: the name and the phone number. */
private fun WKContacts.toContactItem(): _ContactItem {
    // Shared by the emergency builder and the common chunk encoder.
    return _ContactItem.newBuilder().setName(name).setPhone(number).build()
}
