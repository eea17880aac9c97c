/*
 * Suspending extension that hands the given record directly to the model's read call.
 */
package com.bradania.scout.ui

import com.bradania.scout.core.ScoutRecord

suspend fun ScoutModel.readRecord(record: ScoutRecord) { read(record) }
