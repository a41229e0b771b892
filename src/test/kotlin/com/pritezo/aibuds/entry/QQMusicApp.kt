/*
 * Plays the QQ Music app for the tests: its package is installed and its API service is bound in
 * Robolectric. Binder calls reach the same object. The binder reads three transaction codes in the
 * IQQMusicApi layout. Listener registrations are kept per event name. Every action is recorded in
 * calls, and its answer comes from the answers map. Synchronous calls always get a reply bundle,
 * while asynchronous ones are answered through a one-way callback only when an answer exists.
 * event pushes a bundle to every listener registered for that name, using the same one-way send.
 */
package com.pritezo.aibuds.entry

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import com.tencent.qqmusic.third.api.contract.CommonCmd
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * The QQ Music app as the tests play it: installed, with its API service bound through Robolectric.
 * The service reads the calls as they come over Binder, answers those it was given answers for
 * (the rest are left unanswered) and sends events to the listeners registered with it.
 */
class QQMusicApp(app: Application) {

    /** The actions called, with their parameters, in order. */
    val calls: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())
    /**
     * Keyed by action name; each function takes the call's parameters and returns the reply
     * bundle.
     */
    val answers = HashMap<String, (Bundle?) -> Bundle>()
    /**
     * One entry per event and listener, so a listener registered for several events appears
     * several times.
     */
    private val listeners = ArrayList<Pair<String, IBinder>>()

    class ApiService : Service() {
        lateinit var api: QQMusicApp
        override fun onBind(intent: Intent?): IBinder = api.binder
    }

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Only the first three call codes are handled here; any other code goes to Binder's
            // default handling.
            if (code !in FIRST_CALL_TRANSACTION..FIRST_CALL_TRANSACTION + 2) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.tencent.qqmusic.third.api.contract.IQQMusicApi")
            // The third code registers one listener for a list of event names and replies with a
            // code-0 bundle.
            if (code == FIRST_CALL_TRANSACTION + 2) {
                val events = data.createStringArrayList()!!
                val listener = data.readStrongBinder()
                events.forEach { listeners.add(it to listener) }
                reply!!.writeNoException()
                reply.writeInt(1)
                code(0).writeToParcel(reply, 0)
                return true
            }
            val action = data.readString()!!
            // The parameters are preceded by a presence flag; 0 means no bundle.
            val params = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
            calls.add(action to params)
            val answer = answers[action]?.invoke(params)
            reply!!.writeNoException()
            // The first code is synchronous: an unanswered action still replies, with code 8.
            if (code == FIRST_CALL_TRANSACTION) {
                reply.writeInt(1)
                (answer ?: code(8)).writeToParcel(reply, 0)
            } else if (answer != null) {
                // The second code is asynchronous: the callback binder follows the parameters, and
                // an unanswered action gets no callback at all.
                send(data.readStrongBinder(), "com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback", null, answer)
            }
            return true
        }
    }

    init {
        // Installing the package lets the app find QQ Music on the device.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CommonCmd.QQ_MUSIC_PACKAGE })
        val service = Robolectric.buildService(ApiService::class.java).create().get().also { it.api = this }
        // Binding to the API action in the QQ Music package returns this object's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(CommonCmd.API_SERVICE_ACTION).setPackage(CommonCmd.QQ_MUSIC_PACKAGE),
            ComponentName(CommonCmd.QQ_MUSIC_PACKAGE, "com.tencent.qqmusic.third.api.QQMusicApiService"),
            service.onBind(null),
        )
    }

    /**
     * Event names in registration order, with repeats if an event was registered more than once.
     */
    fun registered(): List<String> = listeners.map { it.first }

    /** QQ Music sends [event] to the listeners registered for it. */
    fun event(event: String, extra: Bundle) = listeners.filter { it.first == event }
        .forEach { send(it.second, "com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener", event, extra) }

    private fun send(to: IBinder, descriptor: String, name: String?, bundle: Bundle) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            if (name != null) data.writeString(name)
            data.writeInt(1)
            bundle.writeToParcel(data, 0)
            // FLAG_ONEWAY with no reply parcel means the caller does not wait for the listener.
            to.transact(Binder.FIRST_CALL_TRANSACTION, data, null, Binder.FLAG_ONEWAY)
        } finally {
            // The parcel is recycled even if the transaction throws.
            data.recycle()
        }
    }

    companion object {
        /**
         * Builds a reply bundle holding the integer code, plus any extra values that the block
         * adds.
         */
        fun code(code: Int, data: Bundle.() -> Unit = {}) = Bundle().apply { putInt("code", code); data() }
    }
}
