/*
 * Passes a record to the model's sort with Triage.LATER, the same path dismissRecord takes with
 * DISMISSED.
 */
package com.bradania.scout.ui

import com.bradania.scout.core.ScoutRecord
import com.bradania.scout.core.Triage

suspend fun ScoutModel.sortRecordLater(record: ScoutRecord) { sort(record, Triage.LATER) }
