/*
 * Hands the given record to the model's unsort, suspending until that call returns.
 */
package com.bradania.scout.ui

import com.bradania.scout.core.ScoutRecord

suspend fun ScoutModel.unsortRecord(record: ScoutRecord) { unsort(record) }
