/*
 * Provides extension helpers for converting between batch size and MTU, looking up Bluetooth
 * devices without throwing, checking storage and locale, hashing with MD5, mapping JSON, and
 * re-encoding text between charsets. The mapError functions add an error-transforming operator to
 * Single, Completable and Observable chains. Byte arrays are stored in SharedPreferences as
 * BytesUtil strings, so they must be read back through getByteArray or observeByteArrayChanged.
 */
package com.pritezo.wearkit.base

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import com.pritezo.wearkit.base.rx.CompletableErrorMapper
import com.pritezo.wearkit.base.rx.ObservableErrorMapper
import com.pritezo.wearkit.base.rx.SingleErrorMapper
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

const val DEFAULT_BATCH_SIZE = 20
/**
 * This is the inverse of mtu2batchSize; for example, the default batch of 20 maps to 23, and 23
 * maps back to 20.
 */
fun Int.batchSize2Mtu(): Int = this + 3
fun Int.mtu2batchSize(): Int = this - 3

fun List<Int>.getOrZero(index: Int): Int {
    return getOrNull(index) ?: 0
}

/**
 * Returns null instead of throwing: it rejects null, blank or malformed addresses up front, and
 * runCatching swallows any exception from getRemoteDevice.
 */
fun BluetoothAdapter.getRemoteDeviceSafe(address: String?): BluetoothDevice? {
    when {
        address == null -> return null
        address.isBlank() -> return null
        !BluetoothAdapter.checkBluetoothAddress(address) -> return null
        else -> return runCatching { getRemoteDevice(address) }.getOrNull()
    }
}

fun Context.getSystemLocale(): Locale = resources.configuration.locales[0]

/**
 * Converts the free bytes to megabytes and requires strictly more than requiredMB, so 4096-byte
 * blocks with 5120 free blocks give exactly 20 MB and fail the default check; a StatFs failure
 * also returns false.
 */
fun File.hasAvailableSpace(requiredMB: Int = 20): Boolean {
    var stat: StatFs? = null
    try {
        stat = StatFs(this.absolutePath)
    } catch (e: Exception) {
        Timber.w(e)
    }
    if (stat == null) {
        return false
    }
    val blockSize = stat.blockSizeLong
    val blockCount = stat.availableBlocksLong
    val remainingMB = blockSize * blockCount / 1024f / 1024f
    return remainingMB > requiredMB
}

fun <T> Single<T>.mapError(function: Function<in Throwable, out Throwable>): Single<T> {
    // Routing through onAssembly lets any RxJavaPlugins assembly hook see this operator, as it
    // sees the built-in ones.
    return RxJavaPlugins.onAssembly(SingleErrorMapper(this, function))
}

fun Completable.mapError(function: Function<in Throwable, out Throwable>): Completable {
    return RxJavaPlugins.onAssembly(CompletableErrorMapper(this, function))
}

fun <T> Observable<T>.mapError(function: Function<in Throwable, out Throwable>): Observable<T> {
    return RxJavaPlugins.onAssembly(ObservableErrorMapper(this, function))
}

fun ByteArray.toMD5(): ByteArray? {
    return try {
        val instance = MessageDigest.getInstance("MD5")
        instance.update(this)
        instance.digest()
    } catch (e: NoSuchAlgorithmException) {
        Timber.w(e)
        null
    }
}

/**
 * Writes two lowercase hex digits per byte, padding values below 16 with a zero; if MD5 is
 * unavailable, it returns the input string unchanged.
 */
fun String.toMD5(): String {
    val sb = StringBuilder()
    try {
        val instance = MessageDigest.getInstance("MD5")
        instance.update(this.toByteArray())
        val digest = instance.digest()
        for (b in digest) {
            var i: Int = b.toInt()
            if (i < 0) {
                i += 256
            }
            if (i < 16) {
                sb.append("0")
            }
            sb.append(Integer.toHexString(i))
        }
        return sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        Timber.w(e)
    }
    return this
}

fun Locale.isZhCN(): Boolean {
    // Only Chinese locales can pass: a Hans script passes, a Hant script fails, and otherwise the
    // country decides, so zh_CN and plain zh return true while zh_TW returns false.
    return if (language == Locale.CHINESE.language) {
        toString().run {
            return when {
                contains("Hans", true) -> true
                contains("Hant", true) -> false
                else -> if (!country.isNullOrEmpty()) country.uppercase(Locale.US) == "CN" else true
            }
        }
    } else false
}

@Throws(JSONException::class)
fun <R> JSONArray.mapObj(transform: (JSONObject) -> R): List<R> {
    val list = ArrayList<R>(length())
    for (i in 0 until length()) {
        list.add(transform(getJSONObject(i)))
    }
    return list
}

private val EMPTY_BYTES = ByteArray(0)

fun SharedPreferences.Editor.putByteArray(
    key: String,
    byteArray: ByteArray?
): SharedPreferences.Editor {
    // A null array removes the key instead of storing an empty value; the caller must still apply
    // or commit the editor.
    if (byteArray == null) {
        remove(key)
    } else {
        putString(key, BytesUtil.internalBytes2HexStr(byteArray))
    }
    return this
}

fun SharedPreferences.getByteArray(key: String): ByteArray? {
    val hex = getString(key, null) ?: return null
    return BytesUtil.internalHexStr2Bytes(hex)
}

fun SharedPreferences.observeByteArrayChanged(key: String): Observable<ByteArray> {
    // Emits only on later changes to this key, never the current value; a removed key emits an
    // empty array, and disposing the subscription unregisters the listener.
    return Observable.create { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, changedKey ->
            if (changedKey == key) {
                emitter.onNext(sharedPreferences.getByteArray(key) ?: EMPTY_BYTES)
            }
        }
        registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable {
            unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}

/**
 * use closes both files, and dst is truncated, then rewritten with the text decoded as from and
 * encoded as to.
 */
fun File.encodingTo(dst: File, from: Charset, to: Charset) {
    this.inputStream()
        .reader(from)
        .buffered()
        .use { reader ->
            dst.writer(to)
                .buffered()
                .use { writer ->
                    reader.copyTo(writer)
                }
        }
}

fun InputStream.encodingTo(dst: File, from: Charset, to: Charset) {
    // Closing the reader also closes this input stream, so the caller cannot reuse it afterwards.
    this.reader(from)
        .buffered()
        .use { reader ->
            dst.writer(to)
                .buffered()
                .use { writer ->
                    reader.copyTo(writer)
                }
        }
}
