/*
 * Suspending extension that delegates to the model's refresh with no extra steps.
 */
package com.bradania.scout.ui

suspend fun ScoutModel.refreshModel() { refresh() }
