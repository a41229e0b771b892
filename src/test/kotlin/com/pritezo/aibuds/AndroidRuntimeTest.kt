/*
 * Robolectric checks that an activity starts under the test runtime, that AndroidX's permission
 * check follows permissions granted on the shadow application, and that the app's string, style
 * and manifest entries resolve through the generated R class ids.
 */
package com.pritezo.aibuds

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidRuntimeTest {
    class PermissionActivity : Activity() {
        /**
         * Holds -1 until onCreate runs, then the result of the RECORD_AUDIO check. That result is
         * read once, at creation.
         */
        var audioPermission = -1
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        }
    }

    @Test
    fun activityStartsAndReadsPermissionThroughAndroidX() {
        val controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        assertEquals(PackageManager.PERMISSION_DENIED, controller.get().audioPermission)
        // The first activity's field was fixed when it was created, so a second activity is built
        // after the grant to see the new result.
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val second = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        assertEquals(PackageManager.PERMISSION_GRANTED, second.audioPermission)
    }

    @Test
    fun appResourcesKeepTheIdsOfTheTreesRClasses() {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        assertEquals("Jazz", activity.getString(R.string.function_equalizer_preset_jazz))
        // This looks up MainActivity's manifest entry and compares its theme id with the R.style
        // id.
        assertEquals(R.style.LaunchTheme, activity.packageManager
            .getActivityInfo(ComponentName(activity, "com.pritezo.aibuds.MainActivity"), 0).theme)
    }
}
