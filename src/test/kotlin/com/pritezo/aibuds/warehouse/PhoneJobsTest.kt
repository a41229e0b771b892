/*
 * Tests the method-channel jobs that need no watch, each starting its own Dart bridge. Logging is
 * checked through the file that flushLog leaves under the app's external files dir. Song push is
 * checked through its answers with no device. APK install is checked through the activity
 * Robolectric records as started. The local-song query runs against Songs, a fake provider
 * registered under MediaStore.AUTHORITY. Songs has a static refuse switch that turns every query
 * into a SecurityException.
 */
package com.pritezo.aibuds.warehouse

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The jobs that need no watch: the log, songs, the app's own update and the phone's songs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class PhoneJobsTest {

    /**
     * This is a getter, so each use reads the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun logLinesReachTheDayFileOnFlush() {
        val dart = Dart.start()
        // Level 2 shows in the file as W, as checked below.
        assertEquals(true, dart.call("writeLog", mapOf("tag" to "Flutter", "log" to "opened the dial page", "level" to 2)).answered)
        // Levels outside 0..3 are dropped.
        dart.call("writeLog", mapOf("tag" to "Flutter", "log" to "not kept", "level" to 7))
        // The flush answers later, so its reply is awaited before the file is read.
        val flushed = dart.call("flushLog")
        assertTrue(dart.await { flushed.answered })
        // The log folder must hold exactly one file, since single() fails on none or more than
        // one.
        val log = File(app.getExternalFilesDir(null), "log").listFiles()!!.single().readText()
        assertTrue(log.contains("W/Flutter: opened the dial page"))
        assertFalse(log.contains("not kept"))
    }

    @Test
    fun songPushReadsTheListAndIsNotAnswered() {
        val dart = Dart.start()
        // Without a watch the answer is false.
        assertEquals(false, dart.call("isSupportSongPush").value)
        val reply = dart.call("songPush", mapOf("songList" to """[{"name":"a.mp3","size":3}]"""))
        // Even without a watch the list is taken and no reply comes back.
        assertFalse(reply.answered)
    }

    @Test
    fun installApkOpensThePackageInstaller() {
        val dart = Dart.start()
        // Two bytes are enough because the file only has to exist: a path to no file gives
        // INSTALL_ERROR below.
        val apk = File(app.filesDir, "update.apk").apply { writeBytes(byteArrayOf(0x50, 0x4B)) }
        assertEquals(true, dart.call("installApk", mapOf("filePath" to apk.path)).value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file in filesDir is shared through the app's FileProvider under files/, not as a
        // file URI.
        assertEquals("content://com.pritezo.aibuds.fileprovider/files/update.apk", intent.data.toString())
        // No filePath at all gives INVALID_ARGUMENT, and a path to a missing file gives
        // INSTALL_ERROR.
        assertEquals("INVALID_ARGUMENT", dart.call("installApk", mapOf<String, Any>()).errorCode)
        assertEquals("INSTALL_ERROR", dart.call("installApk", mapOf("filePath" to "/none.apk")).errorCode)
    }

    @Test
    fun localSongsAreTheMp3FilesOfTheMediaStore() {
        // The provider is registered before Dart starts, so the query reaches it.
        Robolectric.setupContentProvider(Songs::class.java, MediaStore.AUTHORITY)
        val dart = Dart.start()
        val reply = dart.call("queryLocalSongs")
        assertTrue(dart.await { reply.answered })
        // Only the MP3 row comes back and the WAV row is dropped. The null artist becomes "", the
        // folder is the path's parent, and url is the external audio URI with id 7.
        assertEquals(
            listOf(mapOf("name" to "a.mp3", "folder" to "/music", "path" to "/music/a.mp3", "size" to 3000L, "artist" to "",
                "url" to "content://media/external/audio/media/7")),
            reply.value,
        )
    }

    @Test
    fun localSongsWithoutPermissionAreMissingPermissions() {
        // The flag is static and read on every query, so it is reset in finally, or every later
        // query in the JVM would fail.
        Songs.refuse = true
        try {
            Robolectric.setupContentProvider(Songs::class.java, MediaStore.AUTHORITY)
            val dart = Dart.start()
            val reply = dart.call("queryLocalSongs")
            assertTrue(dart.await { reply.answered })
            // The provider's SecurityException reaches Dart as MissingPermissions.
            assertEquals("MissingPermissions", reply.errorCode)
        } finally {
            Songs.refuse = false
        }
    }

    /** The audio files of the media provider: an MP3 without an artist and a WAV file. */
    class Songs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Any uri gets the same two rows, filled in projection order as id, path, size and artist.
         * MatrixCursor rejects rows whose length differs from the projection, so the query must
         * ask for exactly four columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            // This is the exception the platform throws when audio reading isn't granted, so the
            // job's permission path runs.
            if (refuse) throw SecurityException("${Manifest.permission.READ_MEDIA_AUDIO} not granted")
            return MatrixCursor(projection).apply {
                addRow(arrayOf<Any?>(7L, "/music/a.mp3", 3000L, null))
                addRow(arrayOf<Any?>(8L, "/music/b.wav", 5000L, "B"))
            }
        }
        /**
         * The provider's other operations do nothing and return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Volatile, since the provider may be queried off the test thread.
             */
            @Volatile var refuse = false
        }
    }
}
