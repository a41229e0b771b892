/*
 * Turns an OTA send request into a device file path and hands the upload to OtaFileSender, whose
 * Observable<Int> becomes the result of send. PathResolver builds every path. OTA files go under
 * the relative "ota/" directory and LOGO under "/root/boot". The other types go under a directory
 * chosen per type. LOGO, EPO and AI_DIAL_IMAGE always get a fixed file name, while OTA, DIAL,
 * MUSIC and MAP use a sanitized name taken from dstName, then the URI's file name, then "unknown".
 * SPORT_UI and GAME_UI are rejected: send returns an error stream, and the resolver throws.
 */
package com.pritezo.wearkit.prototb.internal.ability.ota

import android.net.Uri
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

internal class PbOtaSendProcess(private val connector: PbConnector) : OtaSendProcess {

    companion object {
        private const val TAG = "Pb#PbOtaSend"
        private const val ROOT_BOOT_DIR = "/root/boot"
        private const val EPO_FILE_NAME = "epo.bin"
        private const val AI_DIAL_IMAGE_FILE = "ai_dial_img.jpg"
        private const val LOGO_FILE = "logo_full.jpg"
        /**
         * One resolver instance is shared by send and OtaTypeMapper; PathResolver holds no fields,
         * so the sharing carries no state.
         */
        private val PATH_RESOLVER = PathResolver()
    }

    /** The device directory of each type, for the space check; null for OTA and LOGO. */
    object OtaTypeMapper {
        /**
         * Throws UnsupportedOperationException for SPORT_UI and GAME_UI, because directoryOf
         * throws for them, so callers must keep those types away from this mapper.
         */
        fun toDirName(type: OtaSendProcess.Type): String? = PATH_RESOLVER.directoryOf(type)
    }

    override fun send(
        type: OtaSendProcess.Type,
        srcUri: Uri,
        dstName: String,
        dstIndex: Int?
    ): Observable<Int> {
        // Checking here delivers the failure through the Observable instead of letting
        // PathResolver throw out of send itself.
        if (type == OtaSendProcess.Type.SPORT_UI || type == OtaSendProcess.Type.GAME_UI) {
            return Observable.error(UnsupportedOperationException("PbOta does not support $type"))
        }
        // dstIndex takes no part in any path; it is only logged.
        if (dstIndex != null) {
            Timber.tag(TAG).w("$type ignores dstIndex:$dstIndex")
        }
        // The URI file name is looked up even for types that discard it. For example, MUSIC with
        // dstName "" and URI name "song.mp3" resolves to "music/" plus
        // sanitizeDstName("song.mp3").
        val dstPath = PATH_RESOLVER.buildPath(type, dstName, FileUtil.getFileNameFromUri(connector.application, srcUri))
        return OtaFileSender(connector, srcUri, dstPath).send()
    }

    private class PathResolver {

        /**
         * dstName is nullable here, although send always passes a non-null value.
         */
        fun buildPath(type: OtaSendProcess.Type, dstName: String?, uriName: String?): String {
            return when (type) {
                OtaSendProcess.Type.OTA -> {
                    "ota/${sanitizeName(type, dstName, uriName)}"
                }
                OtaSendProcess.Type.LOGO -> {
                    "$ROOT_BOOT_DIR/${resolveFileName(type, dstName, LOGO_FILE)}"
                }
                // DIAL resolves like MUSIC and MAP, with "dials_push" as the directory, but it
                // also logs a warning when dstName is empty.
                OtaSendProcess.Type.DIAL -> {
                    val dir = directoryOf(type)
                    "$dir/${resolveDstName(type, dstName, uriName)}"
                }
                OtaSendProcess.Type.SPORT_UI,
                OtaSendProcess.Type.GAME_UI -> {
                    // send never reaches this branch because of its early return; it only guards
                    // direct calls to buildPath.
                    throw UnsupportedOperationException("PbOta does not support $type")
                }
                OtaSendProcess.Type.MUSIC,
                OtaSendProcess.Type.MAP -> {
                    val dir = directoryOf(type)
                    "$dir/${sanitizeName(type, dstName, uriName)}"
                }
                // The caller's name is discarded. For example, dstName "x.bin" yields
                // "epo/epo.bin" and a warning.
                OtaSendProcess.Type.EPO -> {
                    val dir = directoryOf(type)
                    "$dir/${resolveFileName(type, dstName, EPO_FILE_NAME)}"
                }
                OtaSendProcess.Type.AI_DIAL_IMAGE -> {
                    val dir = directoryOf(type)
                    "$dir/${resolveFileName(type, dstName, AI_DIAL_IMAGE_FILE)}"
                }
            }
        }

        fun directoryOf(type: OtaSendProcess.Type): String? = when (type) {
            OtaSendProcess.Type.OTA -> {
                null
            }
            OtaSendProcess.Type.LOGO -> {
                null
            }
            OtaSendProcess.Type.DIAL -> "dials_push"
            OtaSendProcess.Type.SPORT_UI,
            OtaSendProcess.Type.GAME_UI -> {
                throw UnsupportedOperationException("PbOta does not support $type")
            }
            OtaSendProcess.Type.MUSIC -> "music"
            OtaSendProcess.Type.MAP -> "map"
            OtaSendProcess.Type.EPO -> "epo"
            OtaSendProcess.Type.AI_DIAL_IMAGE -> "data"
        }

        /**
         * Always returns fileName. It warns only when dstName is non-empty and differs, so passing
         * nothing or the exact fixed name stays silent.
         */
        private fun resolveFileName(type: OtaSendProcess.Type, dstName: String?, fileName: String): String {
            if (!dstName.isNullOrEmpty() && dstName != fileName) {
                Timber.tag(TAG).w("$type ignores dstName:$dstName, use $fileName")
            }
            return fileName
        }

        /**
         * Priority is dstName, then uriName, then "unknown", and an empty string counts as
         * missing. For example, dstName null and uriName null give sanitizeDstName("unknown") with
         * a warning.
         */
        private fun sanitizeName(type: OtaSendProcess.Type, dstName: String?, uriName: String?): String {
            val candidate = when {
                !dstName.isNullOrEmpty() -> dstName
                !uriName.isNullOrEmpty() -> uriName
                else -> null
            }
            if (candidate == null) {
                Timber.tag(TAG).w("$type missing dstName and uriName, use unknown")
            }
            return OtaSendProcess.sanitizeDstName(candidate ?: "unknown")
        }

        /**
         * Result is identical to sanitizeName; this only adds a warning when dstName is absent.
         */
        private fun resolveDstName(type: OtaSendProcess.Type, dstName: String?, uriName: String?): String {
            if (dstName.isNullOrEmpty()) {
                Timber.tag(TAG).w("$type expects dstName, fallback to uriName:$uriName")
            }
            return sanitizeName(type, dstName, uriName)
        }
    }
}
