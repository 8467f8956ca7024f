/*
 * Builds and posts the notifications for one occurrence, with ids and request codes derived from
 * scheduleId and occurrenceMs through MomoRingReceiver.requestCode. builder picks the channel and
 * the title and text, and broadcast wraps each button or delete action as a PendingIntent that
 * carries scheduleId and occurrenceMs back to MomoRingReceiver. fireNotification only builds, so
 * the service can post it through startForeground while showFireNotification posts it directly
 * under the same id.
 */
package com.ixnotor.momo.ring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build

/**
 * The alarm and pre-alert notifications. Each occurrence has one id per kind (100 alarm, 200
 * pre-alert), and their buttons send MomoRingReceiver's actions back to it.
 */
object AlarmNotifier {
  private const val ALARM_CHANNEL = "momo_ring_alarm"
  private const val PRE_ALERT_CHANNEL = "momo_ring_pre_alert"

  /**
   * Reports whether the user lets this app post notifications at all.
   */
  fun areNotificationsEnabled(context: Context): Boolean = manager(context).areNotificationsEnabled()

  fun showPreAlert(context: Context, scheduleId: String, occurrenceMs: Long, title: String?, body: String?) {
    // Uses the default-importance channel, and when the body is missing it falls back to its own
    // fixed text.
    val notification = builder(context, PRE_ALERT_CHANNEL, title, body, "日程即将开始")
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setAutoCancel(true)
      .addAction(action(context, "关闭", "com.ixnotor.momo.ring.PRE_ALERT_CLOSE", scheduleId, occurrenceMs, 600))
      .build()
    // Uses the same id that dismissPreAlert cancels, so showing it again for the same occurrence
    // replaces the earlier one.
    manager(context).notify(MomoRingReceiver.requestCode(scheduleId, occurrenceMs, 200), notification)
  }

  fun dismissPreAlert(context: Context, scheduleId: String, occurrenceMs: Long) {
    manager(context).cancel(MomoRingReceiver.requestCode(scheduleId, occurrenceMs, 200))
  }

  /** Swiping it away sends ALARM_CLEANUP. MomoRingAlarmService shows it in the foreground too. */
  fun fireNotification(context: Context, scheduleId: String, occurrenceMs: Long, title: String?, body: String?): Notification {
    return builder(context, ALARM_CHANNEL, title, body, "日程时间到了")
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setCategory(Notification.CATEGORY_ALARM)
      .setOngoing(true)
      .addAction(action(context, "完成", "com.ixnotor.momo.ring.ALARM_FINISH", scheduleId, occurrenceMs, 400))
      .addAction(action(context, "10 分钟后提醒", "com.ixnotor.momo.ring.ALARM_SNOOZE", scheduleId, occurrenceMs, 500))
      .setDeleteIntent(broadcast(context, "com.ixnotor.momo.ring.ALARM_CLEANUP", scheduleId, occurrenceMs, 700))
      .build()
  }

  /**
   * startForeground in the service and showFireNotification both post under this id.
   */
  fun fireNotificationId(scheduleId: String, occurrenceMs: Long): Int = MomoRingReceiver.requestCode(scheduleId, occurrenceMs, 100)

  fun showFireNotification(context: Context, scheduleId: String, occurrenceMs: Long, title: String?, body: String?) {
    manager(context).notify(fireNotificationId(scheduleId, occurrenceMs), fireNotification(context, scheduleId, occurrenceMs, title, body))
  }

  /** Removes both the alarm and the pre-alert notification of this occurrence. */
  fun cancelNotification(context: Context, scheduleId: String, occurrenceMs: Long) {
    manager(context).cancel(fireNotificationId(scheduleId, occurrenceMs))
    // The pre-alert goes too, so ending an occurrence leaves none of its notifications behind.
    dismissPreAlert(context, scheduleId, occurrenceMs)
  }

  private fun builder(context: Context, channel: String, title: String?, body: String?, fallbackBody: String): Notification.Builder {
    // Channels exist only from API 26. Creating a channel that already exists does not reset the
    // importance the user chose.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Only the alarm channel gets high importance, and the pre-alert channel stays at default.
      val importance = if (channel == ALARM_CHANNEL) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
      val name = if (channel == ALARM_CHANNEL) "闹钟" else "提前提醒"
      manager(context).createNotificationChannel(NotificationChannel(channel, name, importance))
      Notification.Builder(context, channel)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
    }
    return builder
      .setContentTitle(title?.takeIf { it.isNotBlank() } ?: "日程提醒")
      .setContentText(body?.takeIf { it.isNotBlank() } ?: fallbackBody)
  }

  private fun action(context: Context, text: String, action: String, scheduleId: String, occurrenceMs: Long, kind: Int) =
    Notification.Action.Builder(null as Icon?, text, broadcast(context, action, scheduleId, occurrenceMs, kind)).build()

  private fun broadcast(context: Context, action: String, scheduleId: String, occurrenceMs: Long, kind: Int): PendingIntent {
    // The explicit component sends the broadcast only to MomoRingReceiver, and the action string
    // tells it which button was used.
    val intent = Intent(context, MomoRingReceiver::class.java).apply {
      this.action = action
      putExtra("scheduleId", scheduleId)
      putExtra("occurrenceMs", occurrenceMs)
    }
    return PendingIntent.getBroadcast(
      context,
      MomoRingReceiver.requestCode(scheduleId, occurrenceMs, kind),
      intent,
      MomoRingReceiver.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT),
    )
  }

  /**
   * The !! throws if getSystemService returns no NotificationManager.
   */
  private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)!!
}
