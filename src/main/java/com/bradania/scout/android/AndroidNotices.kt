/*
 * Implements MorningNotices on Android. It schedules a windowed wake-up alarm that fires a
 * broadcast to NoticeReceiver and keeps the scheduled time in private preferences. It also posts a
 * localized notification that opens MainActivity. On Android 13 and later, askPermission suspends
 * until the screen calls answered(), and a screen must set request first or the call returns at
 * once.
 */
package com.bradania.scout.android

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList
import com.bradania.scout.R
import com.bradania.scout.core.MorningNotices
import com.bradania.scout.core.Texts
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred

/**
 * Posts the morning notice, and answers whether Scout may.
 */
class AndroidNotices(private val context: Context) : MorningNotices {
    /** Shows the system permission dialog, when a screen has set it. */
    @Volatile
    var request: (() -> Unit)? = null

    /**
     * Set by askPermission before the dialog is shown. answered() completes and clears it, and
     * does nothing while it is null.
     */
    private var waiting: CompletableDeferred<Unit>? = null

    override suspend fun askPermission() {
        // Below API 33 there is no runtime notification permission to ask for, and an existing
        // grant needs no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted()) return
        // Without a screen-supplied dialog the call returns instead of suspending with nothing to
        // answer it.
        val request = request ?: return
        // Suspend until answered() reports that the dialog was answered.
        val answer = CompletableDeferred<Unit>()
        // Stored before request() runs, so an answer delivered during that call still finds the
        // deferred.
        waiting = answer
        request()
        answer.await()
    }

    fun answered() {
        waiting?.complete(Unit)
        waiting = null
    }

    private fun granted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Needs both the runtime permission and the app-level notification switch. A missing
     * NotificationManager counts as not allowed.
     */
    override fun allowed(): Boolean {
        if (!granted()) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        return manager?.areNotificationsEnabled() == true
    }

    override fun cancel() {
        alarms()?.cancel(pending(context))
        // The stored time under KEY_AT is removed together with the alarm.
        prefs(context).edit().remove(KEY_AT).apply()
    }

    /**
     * Returns false only when AlarmManager is unavailable. Otherwise the alarm is set and its
     * epoch-millisecond time saved.
     */
    override fun schedule(at: Instant): Boolean {
        val manager = alarms() ?: return false
        // A quarter-hour window, not an exact alarm.
        manager.setWindow(
            AlarmManager.RTC_WAKEUP,
            at.toEpochMilli(),
            WINDOW_MILLIS,
            pending(context),
        )
        prefs(context).edit().putLong(KEY_AT, at.toEpochMilli()).apply()
        return true
    }

    private fun alarms(): AlarmManager? =
        context.getSystemService(AlarmManager::class.java)

    companion object {
        internal fun post(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Checked first, so nothing is built or posted while the user has notifications turned
            // off.
            if (manager == null || !manager.areNotificationsEnabled()) return
            val texts = texts()
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, texts.noticeChannel, NotificationManager.IMPORTANCE_DEFAULT),
            )
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(texts.noticeTitle)
                .setContentText(texts.noticeBody)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // Any failure to post is ignored.
            runCatching {
                manager.notify(NOTIFICATION_ID, notification)
            }
        }

        // Passes every default locale tag in preference order, for example ["de-DE", "en-US"], so
        // Texts.forLanguages sees the whole list.
        internal fun texts(): Texts =
            Texts.forLanguages(LocaleList.getDefault().let { list -> (0 until list.size()).map { list[it].toLanguageTag() } })

        internal fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("bradania-scout-notice", Context.MODE_PRIVATE)

        // Request code 0 and the same Intent yield one shared PendingIntent, which lets cancel()
        // match the alarm schedule() set.
        internal fun pending(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, NoticeReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        const val CHANNEL = "scout.today"
        const val NOTIFICATION_ID = 1
        private const val KEY_AT = "notice.at"
        // 15 × 60 × 1000 = 900,000 ms, the length of the delivery window that starts at the
        // requested time.
        private const val WINDOW_MILLIS = 15L * 60 * 1000
    }
}
