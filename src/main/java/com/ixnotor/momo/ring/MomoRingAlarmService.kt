/*
 * Runs the ringing as a foreground service. onStartCommand builds the alarm notification, promotes
 * the service with it and starts AlarmFeedbackController, and onDestroy stops the sound and
 * vibration. The companion starts and stops the service and keeps the ringing occurrence for
 * ringsAnother.
 */
package com.ixnotor.momo.ring

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.reminder.AlarmFeedbackController

/**
 * Rings in the foreground with the alarm notification until it is stopped.
 */
class MomoRingAlarmService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Missing extras become an empty id and -1, so the notification is still built and
    // startForeground still runs after a startForegroundService request.
    val scheduleId = intent?.getStringExtra("scheduleId").orEmpty()
    val occurrenceMs = intent?.getLongExtra("occurrenceMs", -1L) ?: -1L
    val notification = AlarmNotifier.fireNotification(
      this,
      scheduleId,
      occurrenceMs,
      intent?.getStringExtra("title"),
      intent?.getStringExtra("body"),
    )
    startForeground(AlarmNotifier.fireNotificationId(scheduleId, occurrenceMs), notification)
    // A later start for another occurrence overwrites this, since one service instance rings at a
    // time.
    ringing = "$scheduleId:$occurrenceMs"
    AlarmFeedbackController.start(this)
    Log.i("MomoRing", "service ringing scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
    // If the process dies, the system does not restart the service, so ringing resumes only
    // through a new start.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Cleared first, so ringsAnother reports nothing ringing once the service is going away.
    ringing = null
    AlarmFeedbackController.stopAll()
    super.onDestroy()
  }

  companion object {
    // The occurrence that rings now, as "scheduleId:occurrenceMs"; null while nothing rings.
    @Volatile
    private var ringing: String? = null

    /**
     * Example: with "a:5" ringing, (a, 5) gives false and (b, 5) gives true; with nothing ringing,
     * the result is always false.
     */
    fun ringsAnother(scheduleId: String, occurrenceMs: Long): Boolean =
      ringing.let { it != null && it != "$scheduleId:$occurrenceMs" }

    fun start(context: Context, scheduleId: String, occurrenceMs: Long, title: String?, body: String?) {
      val intent = Intent(context, MomoRingAlarmService::class.java).apply {
        putExtra("scheduleId", scheduleId)
        putExtra("occurrenceMs", occurrenceMs)
        putExtra("title", title)
        putExtra("body", body)
      }
      // From API 26, the service must answer startForegroundService by calling startForeground,
      // which onStartCommand does.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context, scheduleId: String, occurrenceMs: Long) {
      // onDestroy then clears ringing and stops the sound and vibration.
      context.stopService(Intent(context, MomoRingAlarmService::class.java))
      Log.i("MomoRing", "service stopped scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
    }
  }
}
