/*
 * Exposes the model's closeSheets call as an extension on any CoroutineScope, so callers need a
 * scope but not a suspend context.
 */
package com.bradania.scout.ui

import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.closeSheets(model: ScoutModel) {
    model.closeSheets()
}
