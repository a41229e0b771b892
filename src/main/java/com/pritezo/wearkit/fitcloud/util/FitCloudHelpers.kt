package com.pritezo.wearkit.fitcloud.util

import android.content.Context
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.features.DirectChatBodyWrapper
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.disposables.Disposable
import okhttp3.Response
import org.json.JSONObject

/**
 * The watch's screen shape for the device info: asked for once on each connection; until the
 * watch has answered, the shape the SDK holds from its own requests, else a 240 x 240 screen.
 */
internal class FitCloudDataHelper(private val connector: FcConnector) {

    @Volatile
    private var shape: FcShape? = null

    private val subscription: Disposable = connector.observerConnectorState()
        .filter { it == ConnectorState.CONNECTED }
        .switchMapMaybe { connector.settingsFeature().requestLcdShape().toMaybe().onErrorComplete() }
        .subscribe({ shape = it.shape }, { })

    fun getShape(): FcShape {
        return shape
            ?: (connector.settingsFeature() as? DirectChatBodyWrapper)?.currentShape()
            ?: FcShape.createRectangle(240, 240, 0)
    }

    fun release() = subscription.dispose()
}

/**
 * The activity goal last known: read from the watch on each connection, replaced when a goal is
 * set; until then 8000 steps, 5 km, 300 kcal and 30 minutes of sport.
 */
internal class ExerciseGoalHolder(private val connector: FcConnector) {

    @Volatile
    var goal: FcExerciseGoal = FcExerciseGoal(8000, 5000, 300, 0L, 30)

    private val subscription: Disposable = connector.observerConnectorState()
        .filter { it == ConnectorState.CONNECTED }
        .switchMapMaybe { connector.settingsFeature().requestExerciseGoal().toMaybe().onErrorComplete() }
        .subscribe({ goal = it }, { })

    fun release() = subscription.dispose()
}

/** The last time (in seconds) the resting heart rate of each device was taken, kept in preferences. */
internal class FitCloudStorage(context: Context) {

    private val preferences = context.getSharedPreferences("wk_fc_storage", Context.MODE_PRIVATE)

    fun getLastTimestamp(deviceId: String): Long? {
        val key = KEY_RESTING + deviceId
        return if (preferences.contains(key)) preferences.getLong(key, 0L) else null
    }

    fun setLastTimestamp(deviceId: String, timestampSeconds: Long) {
        preferences.edit().putLong(KEY_RESTING + deviceId, timestampSeconds).apply()
    }

    private companion object {
        const val KEY_RESTING = "resting_hr_"
    }
}

/** Reads the cloud's answers. */
internal object ResponseUtil {
    /** The body of [response] as a JSON object; a failed HTTP status or an empty body throws. */
    fun toJsonObject(response: Response): JSONObject {
        response.use {
            if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
            return JSONObject(it.body?.string() ?: throw IllegalStateException("empty body"))
        }
    }
}
