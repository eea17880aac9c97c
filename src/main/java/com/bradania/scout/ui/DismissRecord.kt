/*
 * Files a record under Triage.DISMISSED through the model's sort, suspending until that call
 * returns.
 */
package com.bradania.scout.ui

import com.bradania.scout.core.ScoutRecord
import com.bradania.scout.core.Triage

suspend fun ScoutModel.dismissRecord(record: ScoutRecord) { sort(record, Triage.DISMISSED) }
