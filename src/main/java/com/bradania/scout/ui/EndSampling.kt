/*
 * Suspending extension that forwards straight to the model's endSample call with no extra steps.
 */
package com.bradania.scout.ui

suspend fun ScoutModel.endSampling() { endSample() }
