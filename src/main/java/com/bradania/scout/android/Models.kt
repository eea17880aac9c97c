/*
 * Creates a single ScoutModel on first request and keeps it for every later caller.
 */
package com.bradania.scout.android

import android.content.Context
import com.bradania.scout.ui.LaunchOptions
import com.bradania.scout.ui.ScoutModel

/** One model per process. */
internal object Models {
    /**
     * The field is volatile so that a thread reading it without the lock sees a fully built model.
     */
    @Volatile private var model: ScoutModel? = null

    fun get(context: Context, launch: LaunchOptions): ScoutModel =
        model ?: synchronized(this) {
            // Checking again inside the lock means only one of two racing callers builds the
            // model. The reset runs before construction, and start() runs before the model is
            // published.
            model ?: AndroidPlatform(context, launch).let { platform ->
                ScoutModel.resetIfAsked(platform)
                ScoutModel(platform).also {
                    it.start()
                    model = it
                }
            }
        }
}
