/*
 * Drives Flutter's contact calls against the watch double. Canned answers to the read commands
 * stand for what the watch holds, and the packets the phone writes are checked byte for byte.
 * Reads come back as JSON strings of name and number objects. Writes take JSON from "items" and
 * pack it into the same length-prefixed entries that the watch's answers use.
 */
package com.pritezo.aibuds.warehouse

import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contacts on the watch, as the JSON lists Flutter sends and reads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class ContactsJobsTest : WatchStart() {

    /**
     * One contact as a packet carries it: a length byte and the name, then a length byte and the
     * number; entry("Ann", "123") is 3, A, n, n, 3, 1, 2, 3.
     */
    private fun entry(name: String, number: String) =
        byteArrayOf(name.length.toByte()) + name.toByteArray() + byteArrayOf(number.length.toByte()) + number.toByteArray()

    @Test
    fun commonContactsAreWrittenAndReadAsJson() {
        // The watch keeps 100 contacts (setting 4) and says it has two.
        watch.answer(2, 0x5B) { listOf(FcProtocolPacket(2, 0x5C, byteArrayOf(2) + entry("Ann", "123") + entry("Bo", "+4567"))) }
        connect(deviceInfo(271), settings(4 to 100))
        assertEquals(100, dart.call("getContactsCommonMaxNumber").value)
        val read = JSONArray(dart.call("requestContactsCommon").value as String)
        assertEquals(listOf("Ann" to "123", "Bo" to "+4567"),
            (0 until read.length()).map { read.getJSONObject(it).let { c -> c.getString("name") to c.getString("number") } })
        // The number keeps its digits and + * #; a contact without a name or a number is left out.
        val items = """[{"name":" Cy ","number":"+86 138-0013"},{"name":"","number":"1"},{"name":"Di","number":"--"}]"""
        // setContactsCommon leaves Flutter without a reply, so success is judged by the 2/0x5A
        // write that follows.
        assertFalse(dart.call("setContactsCommon", mapOf("items" to items)).answered)
        val sent = watch.next(2, 0x5A).keyData!!
        // The cleaned last contact packs to 1 + 2 + 1 + 10 = 14 bytes, so the packet's final 14
        // bytes must be exactly that entry.
        assertEquals(String(entry("Cy", "+861380013")), String(sent.copyOfRange(sent.size - 14, sent.size)))
    }

    @Test
    fun emergencyContactIsWrittenAndReadAsJson() {
        connect(deviceInfo(538))
        watch.answer(2, 0xD8) { listOf(FcProtocolPacket(2, 0xD9.toByte(), byteArrayOf(1, 1) + entry("Mum", "110"))) }
        assertEquals(1, dart.call("getContactsEmergencyMaxNumber").value)
        assertEquals("""[{"name":"Mum","number":"110"}]""", dart.call("requestContactsEmergency").value)
        dart.call("setEmergencyContacts", mapOf("items" to """[{"name":"Dad","number":"119"}]"""))
        assertEquals(String(byteArrayOf(1, 1) + entry("Dad", "119")), String(watch.next(2, 0xD7).keyData!!))
    }

    @Test
    fun anEmptyListIsAnEmptyString() {
        // With no entries after its two leading bytes, the list reads as an empty string rather
        // than as "[]".
        watch.answer(2, 0xD8) { listOf(FcProtocolPacket(2, 0xD9.toByte(), byteArrayOf(0, 0))) }
        connect(deviceInfo(538))
        assertEquals("", dart.call("requestContactsEmergency").value)
        // Without the feature the watch keeps none.
        assertEquals(0, dart.call("getContactsCommonMaxNumber").value)
    }
}
