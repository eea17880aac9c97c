package com.bradania.scout.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The morning alarm's receiver: posts the notice when the alarm goes off. */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AndroidNotices.post(context)
    }
}
