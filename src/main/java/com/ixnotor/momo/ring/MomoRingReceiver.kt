/*
 * Receives alarm broadcasts, rejects those lacking a schedule id or a positive occurrence time,
 * and routes each action to the notifier, the scheduler, the alarm service and the event bus. Only
 * closing a pre-alert, firing and finishing publish an event; snoozing and cleanup do not. The
 * companion holds helpers for cancelling an occurrence's notification and building pending-intent
 * flags and request codes.
 */
package com.ixnotor.momo.ring

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.reminder.AlarmEvent
import app.reminder.AlarmEventBus

class MomoRingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Trimming plus orEmpty turns a missing or blank id into an empty string, which the check
        // below rejects.
        val scheduleId = intent.getStringExtra("scheduleId")?.trim().orEmpty()
        // The default of -1 marks a missing extra, so zero and negative times are both ignored.
        val occurrenceMs = intent.getLongExtra("occurrenceMs", -1L)
        val title = intent.getStringExtra("title")
        val body = intent.getStringExtra("body")
        Log.i("MomoRing", "receiver onReceive action=${intent.action} scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
        if (scheduleId.isEmpty() || occurrenceMs <= 0L) {
            Log.w("MomoRing", "receiver ignored invalid action=${intent.action} scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
            return
        }

        when (intent.action) {
            "com.ixnotor.momo.ring.PRE_ALERT" -> {
                Log.i("MomoRing", "receiver pre_alert_fire app_alarm scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
                AlarmNotifier.showPreAlert(context, scheduleId, occurrenceMs, title, body)
            }
            "com.ixnotor.momo.ring.PRE_ALERT_CLOSE" -> {
                Log.i("MomoRing", "receiver pre_alert_close scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
                AlarmNotifier.dismissPreAlert(context, scheduleId, occurrenceMs)
                AlarmEventBus.publish(context, AlarmEvent(scheduleId, occurrenceMs, "pre_alert_close"))
            }
            "com.ixnotor.momo.ring.ALARM_FIRE" -> {
                Log.i("MomoRing", "receiver alarm_fire app_alarm scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
                // The finally block calls finish even when starting the service or notifying
                // throws, so the async broadcast is always released.
                val pending = goAsync()
                try {
                    // The service starts before the notification is shown and before the fire
                    // event is published.
                    MomoRingAlarmService.start(context, scheduleId, occurrenceMs, title, body)
                    AlarmNotifier.showFireNotification(context, scheduleId, occurrenceMs, title, body)
                    AlarmEventBus.publish(context, AlarmEvent(scheduleId, occurrenceMs, "fire"))
                } finally {
                    pending.finish()
                }
            }
            "com.ixnotor.momo.ring.ALARM_FINISH" -> {
                Log.i("MomoRing", "receiver alarm_finish app_alarm scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
                // Finish completes the native alarm first, then announces complete_occurrence.
                AppAlarmScheduler.completeNativeAlarm(context, scheduleId, occurrenceMs)
                AlarmEventBus.publish(context, AlarmEvent(scheduleId, occurrenceMs, "complete_occurrence"))
            }
            "com.ixnotor.momo.ring.ALARM_SNOOZE" -> {
                Log.i("MomoRing", "receiver alarm_snooze app_alarm scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
                AppAlarmScheduler.snoozeAlarm(context, scheduleId, occurrenceMs)
            }
            "com.ixnotor.momo.ring.ALARM_CLEANUP" -> {
                Log.i("MomoRing", "receiver alarm_cleanup app_alarm scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
                // Cleanup calls completeAlarm rather than completeNativeAlarm and publishes no
                // event.
                AppAlarmScheduler.completeAlarm(context, scheduleId, occurrenceMs)
            }
            else -> Log.w("MomoRing", "receiver ignored unsupported action=${intent.action} scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
        }
    }

    companion object AlarmRequests {
        fun cancelOccurrence(context: Context, scheduleId: String, occurrenceMs: Long) {
            // Only the notification for this schedule and occurrence is cancelled here.
            AlarmNotifier.cancelNotification(context, scheduleId, occurrenceMs)
        }
        /**
         * Other bits pass through unchanged; for example, FLAG_UPDATE_CURRENT stays set alongside
         * FLAG_IMMUTABLE.
         */
        fun withImmutableFlag(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE
        // Request code unique per schedule, occurrence and kind.
        fun requestCode(scheduleId: String, occurrenceMs: Long, kind: Int): Int = "$scheduleId:$occurrenceMs:$kind".hashCode()
    }
}
