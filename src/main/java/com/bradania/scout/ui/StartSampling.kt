/*
 * Suspending extension that forwards straight to the model's startSample call with no extra steps.
 */
package com.bradania.scout.ui

suspend fun ScoutModel.startSampling() { startSample() }
