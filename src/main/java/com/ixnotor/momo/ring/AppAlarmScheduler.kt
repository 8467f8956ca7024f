/*
 * Schedules, restores, snoozes and cancels ring alarms and optional pre-alerts for single
 * occurrences. It does this through AlarmManager broadcasts to MomoRingReceiver and keeps
 * AlarmStore's active list in step with what is scheduled. Each occurrence is keyed by a trimmed
 * scheduleId plus occurrenceMs. That key and a kind number (100 for the main fire, 200 for the
 * pre-alert, 300 for the alarm-clock show intent) go to MomoRingReceiver.requestCode, so the same
 * PendingIntent can be rebuilt later to update or cancel it. Registration and snooze schedule
 * first and write the store only after that succeeds. Wherever feedback is stopped, it is stopped
 * before the broadcasts are cancelled and the store entry is removed.
 */
package com.ixnotor.momo.ring

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.reminder.AlarmEvent
import app.reminder.AlarmEventBus
import app.reminder.AlarmFeedbackController
import app.reminder.AlarmStore
import app.reminder.ScheduledAlarm

private const val TAG = "MomoRing"

/**
 * Holds no fields of its own; all state lives in the system alarm and PendingIntent registries and
 * in AlarmStore.
 */
object AppAlarmScheduler {
  /**
   * Builds the broadcast PendingIntent for one occurrence and kind. Android matches an existing
   * PendingIntent by request code and Intent.filterEquals, which compares action and component but
   * not extras, so a call with null title and body still finds the one scheduled with them. With
   * FLAG_NO_CREATE the result is null when no match exists; with FLAG_UPDATE_CURRENT a match is
   * reused and its extras are replaced.
   */
  private fun createAlarmPendingIntent(
    context: Context,
    scheduleId: String,
    occurrenceMs: Long,
    title: String?,
    body: String?,
    action: String?,
    kind: Int,
    baseFlags: Int,
  ): PendingIntent? {
    val requestCode = MomoRingReceiver.requestCode(scheduleId, occurrenceMs, kind)
    val intent = Intent(context, MomoRingReceiver::class.java).apply {
      this.action = action
      addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES or Intent.FLAG_RECEIVER_FOREGROUND)
      putExtra("scheduleId", scheduleId)
      putExtra("occurrenceMs", occurrenceMs)
      // A blank title or body is left out of the extras entirely rather than sent as an empty
      // string.
      if (!title.isNullOrBlank()) {
        putExtra("title", title)
      }
      if (!body.isNullOrBlank()) {
        putExtra("body", body)
      }
    }
    return PendingIntent.getBroadcast(
      context,
      requestCode,
      intent,
      MomoRingReceiver.withImmutableFlag(baseFlags),
    )
  }

  /**
   * Before Android 12 (API S) exact alarms need no runtime grant, so this reports true; from S on
   * it asks AlarmManager whether the grant is held.
   */
  private fun canScheduleExactAlarms(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }
    val alarmManager =
      context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return alarmManager.canScheduleExactAlarms()
  }

  private fun cancelBroadcast(
    context: Context,
    scheduleId: String,
    occurrenceMs: Long,
    kind: Int,
    action: String,
  ) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = createAlarmPendingIntent(
      context,
      scheduleId,
      occurrenceMs,
      title = null,
      body = null,
      action,
      kind,
      PendingIntent.FLAG_NO_CREATE,
    )
    // FLAG_NO_CREATE yields null when nothing was scheduled for this key and action, so cancelling
    // an occurrence that was never registered does nothing.
    if (pendingIntent == null) {
      return
    }
    // The alarm is cancelled in AlarmManager first, then the PendingIntent itself is cancelled so
    // a later FLAG_NO_CREATE lookup no longer finds it.
    alarmManager.cancel(pendingIntent)
    pendingIntent.cancel()
    Log.i(TAG, "cancelBroadcastPendingIntent ok scheduleId=$scheduleId occurrenceMs=$occurrenceMs action=$action")
  }

  /**
   * Result map for cancelAlarm; providerVerified always equals ok.
   */
  private fun buildResult(
    ok: Boolean,
    reason: String,
    message: String,
    shouldClearActive: Boolean,
  ): Map<String, Any?> {
    return mapOf(
      "ok" to ok,
      "reason" to reason,
      "message" to message,
      "shouldClearActive" to shouldClearActive,
      "providerVerified" to ok,
    )
  }

  /**
   * Cancels both broadcasts an occurrence can own, the main fire and the pre-alert; either may be
   * absent, which cancelBroadcast tolerates.
   */
  private fun cancelNativeAlarm(context: Context, scheduleId: String, occurrenceMs: Long) {
    cancelBroadcast(context, scheduleId, occurrenceMs, 100, "com.ixnotor.momo.ring.ALARM_FIRE")
    cancelBroadcast(context, scheduleId, occurrenceMs, 200, "com.ixnotor.momo.ring.PRE_ALERT")
    Log.i(TAG, "cancelNativeAlarm ok(app_alarm) scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
  }

  /**
   * fireAtMs is the wall-clock trigger time, which differs from occurrenceMs only for pre-alerts;
   * occurrenceMs stays part of the key. Throws IllegalStateException if no PendingIntent comes
   * back, and callers catch it as a RuntimeException.
   */
  private fun scheduleBroadcast(
    context: Context,
    scheduleId: String,
    occurrenceMs: Long,
    fireAtMs: Long,
    title: String?,
    body: String?,
    action: String,
    kind: Int,
    useAlarmClock: Boolean,
  ) {
    val alarmManager =
      context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = createAlarmPendingIntent(
      context,
      scheduleId,
      occurrenceMs,
      title,
      body,
      action,
      kind,
      PendingIntent.FLAG_UPDATE_CURRENT,
    ) ?: throw IllegalStateException("failed to create alarm pending intent")
    if (useAlarmClock) {
      // Request code kind 300 is reserved for the alarm clock's "show" intent
      val showIntentCode = MomoRingReceiver.requestCode(scheduleId, occurrenceMs, 300)
      // Tapping the system alarm-clock indicator opens the app's launch activity, or the app
      // details settings screen when the package has no launch intent.
      val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      } ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      val showIntent = PendingIntent.getActivity(
        context,
        showIntentCode,
        launchIntent,
        MomoRingReceiver.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT),
      )
      // setAlarmClock presents the main alarm to the system as an upcoming alarm clock that is
      // allowed to fire in idle; the pre-alert path uses setExactAndAllowWhileIdle with RTC_WAKEUP
      // instead.
      alarmManager.setAlarmClock(
        AlarmManager.AlarmClockInfo(fireAtMs, showIntent),
        pendingIntent,
      )
    } else {
      alarmManager.setExactAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        fireAtMs,
        pendingIntent,
      )
    }
    Log.i(
      TAG,
      "scheduleBroadcast ok action=$action scheduleId=$scheduleId occurrenceMs=$occurrenceMs fireAtMs=$fireAtMs useAlarmClock=$useAlarmClock",
    )
  }

  /**
   * Main ring path. It throws SecurityException when the exact-alarm grant is missing, which
   * registerAlarm reports as exact_alarm_denied. The fire time equals occurrenceMs, and
   * systemAlarmId is only logged here.
   */
  private fun scheduleNativeAlarm(
    context: Context,
    scheduleId: String,
    occurrenceMs: Long,
    title: String?,
    body: String?,
    systemAlarmId: String,
  ) {
    if (!canScheduleExactAlarms(context)) {
      throw SecurityException("exact alarm permission is denied")
    }
    // Any earlier fire PendingIntent for the same key is cancelled first, so re-registering or
    // restoring an occurrence leaves a single scheduled fire for it.
    cancelBroadcast(context, scheduleId, occurrenceMs, 100, "com.ixnotor.momo.ring.ALARM_FIRE")
    scheduleBroadcast(
      context,
      scheduleId,
      occurrenceMs,
      occurrenceMs,
      title,
      body,
      "com.ixnotor.momo.ring.ALARM_FIRE",
      100,
      true,
    )
    Log.i(TAG, "scheduleNativeAlarm ok(app_alarm) scheduleId=$scheduleId occurrenceMs=$occurrenceMs systemAlarmId=$systemAlarmId")
  }

  /**
   * This stops sound and feedback first, then the service, any receiver state and the notification
   * for this occurrence. Another occurrence that is ringing keeps ringing.
   */
  private fun stopNativeFeedback(context: Context, scheduleId: String, occurrenceMs: Long) {
    if (!MomoRingAlarmService.ringsAnother(scheduleId, occurrenceMs)) {
      AlarmFeedbackController.stopAll()
      MomoRingAlarmService.stop(context, scheduleId, occurrenceMs)
    }
    MomoRingReceiver.cancelOccurrence(context, scheduleId, occurrenceMs)
    AlarmNotifier.cancelNotification(context, scheduleId, occurrenceMs)
    Log.i(TAG, "stopNativeFeedback ok(app_alarm) scheduleId=$scheduleId occurrenceMs=$occurrenceMs")
  }

  /**
   * Performs the full cancellation rather than only checking. It returns true whenever the
   * arguments are valid, because cancelAlarm reports ok even when no stored entry was found.
   */
  fun isAlarmCancelled(context: Context, scheduleId: String, occurrenceMs: Long): Boolean {
    return cancelAlarm(context, scheduleId, occurrenceMs)["ok"] == true
  }

  /**
   * Rejects a blank trimmed scheduleId or a non-positive occurrenceMs with ok=false and
   * shouldClearActive=false. Otherwise it stops feedback, cancels both broadcasts and removes the
   * store entry whether or not that entry existed. In both outcomes ok and shouldClearActive are
   * true, and only reason ("ok" or "not_found") tells them apart.
   */
  fun cancelAlarm(context: Context, scheduleId: String, occurrenceMs: Long): Map<String, Any?> {
    val normalizedScheduleId = scheduleId.trim()
    if (normalizedScheduleId.isEmpty() || occurrenceMs <= 0L) {
      Log.w(
        TAG,
        "cancelAlarm skipped invalid app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs",
      )
      return buildResult(false, "invalid_args", "日程参数异常，无法取消 App 闹钟", false)
    }
    stopNativeFeedback(context, normalizedScheduleId, occurrenceMs)
    cancelNativeAlarm(context, normalizedScheduleId, occurrenceMs)
    // found is computed before the removal below, since the entry could no longer be seen after
    // it.
    val activeAlarms = AlarmStore.loadActive(context)
    val found = activeAlarms.any { item ->
      item.scheduleId == normalizedScheduleId && item.occurrenceMs == occurrenceMs
    }
    AlarmStore.remove(context, normalizedScheduleId, occurrenceMs)
    Log.i(
      TAG,
      "cancelAlarm done app_alarm ok=true foundActive=$found scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs",
    )
    return buildResult(
      true,
      if (found) "ok" else "not_found",
      if (found) "App 闹钟已取消" else "App 闹钟本地记录不存在，已按相同 PendingIntent 执行取消",
      true,
    )
  }

  /**
   * Cancels only the kind 200 broadcast, leaving the main alarm scheduled. It also asks AlarmStore
   * to clear the pre-alert and cancels the notification keyed by the same scheduleId and
   * occurrenceMs. Returns false only for invalid arguments.
   */
  fun cancelPreAlert(context: Context, scheduleId: String, occurrenceMs: Long): Boolean {
    val normalizedScheduleId = scheduleId.trim()
    if (normalizedScheduleId.isEmpty() || occurrenceMs <= 0L) {
      Log.w(
        TAG,
        "cancelPreAlert skipped invalid app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs",
      )
      return false
    }
    cancelBroadcast(context, normalizedScheduleId, occurrenceMs, 200, "com.ixnotor.momo.ring.PRE_ALERT")
    AlarmStore.clearPreAlert(context, normalizedScheduleId, occurrenceMs)
    AlarmNotifier.cancelNotification(context, normalizedScheduleId, occurrenceMs)
    Log.i(TAG, "cancelPreAlert ok app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs")
    return true
  }

  /**
   * Every system-clock, calendar, alarmReminderMethod, AlarmKit and battery flag is a fixed false.
   * tier, verifiedAlarmReminder and maxSlots all follow the exact-alarm grant: FULL with 16 slots
   * when granted, LOCAL_FAILED with 0 otherwise.
   */
  fun getAppAlarmCapability(context: Context): Map<String, Any> {
    val exactAlarm = canScheduleExactAlarms(context)
    val tier = if (exactAlarm) "FULL" else "LOCAL_FAILED"
    Log.i(
      TAG,
      "appAlarmCapability exactAlarm=$exactAlarm manufacturer=${Build.MANUFACTURER} brand=${Build.BRAND} model=${Build.MODEL}",
    )
    val notificationGranted = AlarmNotifier.areNotificationsEnabled(context)
    return mapOf(
      "platform" to "android",
      "tier" to tier,
      "exactAlarm" to exactAlarm,
      "systemClockAlarm" to false,
      "systemClockSilentCreate" to false,
      "systemClockDismissAlarm" to false,
      "systemClockSilentDismiss" to false,
      "calendarAlarm" to false,
      "calendarPermission" to false,
      "writableCalendar" to false,
      "alarmReminderMethod" to false,
      "verifiedAlarmReminder" to exactAlarm,
      "alarmKit" to false,
      "batteryUnrestricted" to false,
      "notificationGranted" to notificationGranted,
      "maxSlots" to if (exactAlarm) 16 else 0,
    )
  }

  /**
   * Completing and cancelling are the same operation here: the occurrence is stopped, unscheduled
   * and removed.
   */
  fun completeAlarm(context: Context, scheduleId: String, occurrenceMs: Long): Boolean {
    return completeNativeAlarm(context, scheduleId, occurrenceMs)
  }

  /**
   * Returns the isAlarmCancelled result, so it is false only for a blank scheduleId or a
   * non-positive occurrenceMs.
   */
  fun completeNativeAlarm(context: Context, scheduleId: String, occurrenceMs: Long): Boolean {
    val cancelled = isAlarmCancelled(context, scheduleId, occurrenceMs)
    Log.i(
      TAG,
      "completeNativeAlarm done app_alarm ok=$cancelled scheduleId=${scheduleId.trim()} occurrenceMs=$occurrenceMs",
    )
    return cancelled
  }

  /**
   * Returns the stored occurrences that are still due and prunes the store as it goes. An
   * occurrence at or before now (occurrenceMs 1000 with now 1000 counts) is stopped, unscheduled,
   * removed and announced with a complete_occurrence event. A future entry with neither an
   * app-alarm id nor a pre-alert id is dropped from the store without cancelling any broadcast.
   */
  fun listActiveAlarms(context: Context): List<ScheduledAlarm> {
    val now = System.currentTimeMillis()
    val storeAlarms = AlarmStore.loadActive(context)
    val result = mutableListOf<ScheduledAlarm>()
    Log.i(TAG, "listActive app_alarm begin store_count=${storeAlarms.size} now=$now")
    for (item in storeAlarms) {
      // A null systemAlarmId becomes empty, so the prefix test below simply fails.
      val systemAlarmId = item.systemAlarmId.orEmpty()
      if (item.occurrenceMs <= now) {
        stopNativeFeedback(context, item.scheduleId, item.occurrenceMs)
        cancelNativeAlarm(context, item.scheduleId, item.occurrenceMs)
        AlarmStore.remove(context, item.scheduleId, item.occurrenceMs)
        AlarmEventBus.post(
          context,
          AlarmEvent(
            scheduleId = item.scheduleId,
            occurrenceMs = item.occurrenceMs,
            action = "complete_occurrence",
          ),
        )
        Log.i(
          TAG,
          "listActive stopped expired app_alarm scheduleId=${item.scheduleId} occurrenceMs=${item.occurrenceMs} systemAlarmId=${item.systemAlarmId}",
        )
      } else if (
        // Keep entries that still own an app alarm or a pending pre-alert
        systemAlarmId.startsWith("android-app-alarm:") ||
        item.preAlertSystemId?.isBlank() == false
      ) {
        result.add(item)
      } else {
        AlarmStore.remove(context, item.scheduleId, item.occurrenceMs)
        Log.i(
          TAG,
          "listActive removed unknown app_alarm id scheduleId=${item.scheduleId} occurrenceMs=${item.occurrenceMs} systemAlarmId=${item.systemAlarmId}",
        )
      }
    }
    Log.i(TAG, "listActive app_alarm done return_count=${result.size}")
    return result
  }

  /**
   * Unlike the cancel paths, this rejects any occurrenceMs at or before the current time, not just
   * non-positive ones; the failure map then has no reason key.
   */
  fun registerAlarm(
    context: Context,
    scheduleId: String,
    occurrenceMs: Long,
    title: String?,
    body: String?,
  ): Map<String, Any?> {
    val normalizedScheduleId = scheduleId.trim()
    val now = System.currentTimeMillis()
    if (normalizedScheduleId.isEmpty() || occurrenceMs <= now) {
      Log.w(
        TAG,
        "registerAlarm skipped invalid app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs now=$now",
      )
      return mapOf("ok" to false, "systemAlarmId" to null)
    }
    // For example, scheduleId s1 and occurrenceMs 5000 give android-app-alarm:s1:5000;
    // listActiveAlarms and restoreActiveAlarms recognise app alarms by this prefix.
    val systemAlarmId = buildAppAlarmSystemId(normalizedScheduleId, occurrenceMs)
    Log.i(
      TAG,
      "registerAlarm start app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs systemAlarmId=$systemAlarmId",
    )
    try {
      scheduleNativeAlarm(context, normalizedScheduleId, occurrenceMs, title, body, systemAlarmId)
      // Saved only after scheduling succeeded, so a denied or failed schedule leaves no store
      // entry.
      AlarmStore.save(
        context,
        ScheduledAlarm(
          scheduleId = normalizedScheduleId,
          occurrenceMs = occurrenceMs,
          systemAlarmId = systemAlarmId,
          title = title,
          body = body,
        ),
      )
      Log.i(
        TAG,
        "registerAlarm accepted app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs systemAlarmId=$systemAlarmId",
      )
      return mapOf("ok" to true, "systemAlarmId" to systemAlarmId)
    } catch (error: SecurityException) {
      // SecurityException is a RuntimeException, so it must be caught before the broader clause to
      // get its own exact_alarm_denied reason.
      Log.e(
        TAG,
        "registerAlarm security_failed app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs systemAlarmId=$systemAlarmId",
        error,
      )
      return mapOf("ok" to false, "systemAlarmId" to null, "reason" to "exact_alarm_denied")
    } catch (error: RuntimeException) {
      // Catches the IllegalStateException from scheduleBroadcast and any other runtime failure;
      // the result carries no reason.
      Log.e(
        TAG,
        "registerAlarm failed app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs systemAlarmId=$systemAlarmId",
        error,
      )
      return mapOf("ok" to false, "systemAlarmId" to null)
    }
  }

  /**
   * Requires now < preAlertMs < occurrenceMs. For example, with occurrenceMs 9000 and now 2000,
   * preAlertMs 5000 is accepted but 9000 or 1500 is rejected. The pre-alert is an exact kind 200
   * broadcast, not an alarm clock. No grant check runs first; any runtime exception from
   * scheduling is caught and returns ok=false.
   */
  fun registerPreAlert(
    context: Context,
    scheduleId: String,
    occurrenceMs: Long,
    preAlertMs: Long,
    title: String?,
    body: String?,
  ): Map<String, Any?> {
    val normalizedScheduleId = scheduleId.trim()
    if (
      normalizedScheduleId.isEmpty() ||
      occurrenceMs <= 0L ||
      preAlertMs <= System.currentTimeMillis() ||
      preAlertMs >= occurrenceMs
    ) {
      Log.w(
        TAG,
        "registerPreAlert skipped invalid app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs preAlertMs=$preAlertMs now=${System.currentTimeMillis()}",
      )
      return mapOf("ok" to false, "systemAlarmId" to null)
    }
    val systemAlarmId = buildPreAlertSystemId(normalizedScheduleId, occurrenceMs)
    return try {
      scheduleBroadcast(
        context,
        normalizedScheduleId,
        occurrenceMs,
        preAlertMs,
        title,
        body,
        "com.ixnotor.momo.ring.PRE_ALERT",
        200,
        false,
      )
      // Stored only after the broadcast is scheduled; restoreActiveAlarms later reschedules from
      // the stored preAlertMs and preAlertSystemId.
      AlarmStore.savePreAlert(context, normalizedScheduleId, occurrenceMs, preAlertMs, systemAlarmId)
      Log.i(
        TAG,
        "registerPreAlert ok app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs preAlertMs=$preAlertMs systemAlarmId=$systemAlarmId",
      )
      mapOf("ok" to true, "systemAlarmId" to systemAlarmId)
    } catch (error: RuntimeException) {
      Log.e(
        TAG,
        "registerPreAlert failed app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs preAlertMs=$preAlertMs",
        error,
      )
      mapOf("ok" to false, "systemAlarmId" to null)
    }
  }

  /**
   * Recreates AlarmManager entries from the store. Expired occurrences get the same stop, remove
   * and announce steps as in listActiveAlarms. The count is per broadcast, not per occurrence: an
   * entry with a future app alarm and a future pre-alert adds 2. runCatching catches each failure,
   * including a denied grant, logs it and moves on to the next entry.
   */
  fun restoreActiveAlarms(context: Context): Int {
    val now = System.currentTimeMillis()
    val activeAlarms = AlarmStore.loadActive(context)
    var restoredCount = 0
    Log.i(TAG, "restoreActiveAlarms start app_alarm active=${activeAlarms.size} now=$now")
    for (alarm in activeAlarms) {
      if (alarm.occurrenceMs <= now) {
        stopNativeFeedback(context, alarm.scheduleId, alarm.occurrenceMs)
        cancelNativeAlarm(context, alarm.scheduleId, alarm.occurrenceMs)
        AlarmStore.remove(context, alarm.scheduleId, alarm.occurrenceMs)
        AlarmEventBus.post(
          context,
          AlarmEvent(
            scheduleId = alarm.scheduleId,
            occurrenceMs = alarm.occurrenceMs,
            action = "complete_occurrence",
          ),
        )
        Log.i(
          TAG,
          "restoreActiveAlarms stopped expired app_alarm scheduleId=${alarm.scheduleId} occurrenceMs=${alarm.occurrenceMs} overdueMs=${now - alarm.occurrenceMs}",
        )
        continue
      }
      // Only ids with the app-alarm prefix are rescheduled; other non-blank ids are left as they
      // are.
      if (!alarm.systemAlarmId.isNullOrBlank()) {
        if (alarm.systemAlarmId.startsWith("android-app-alarm:")) {
          runCatching {
            scheduleNativeAlarm(
              context,
              alarm.scheduleId,
              alarm.occurrenceMs,
              alarm.title,
              alarm.body,
              alarm.systemAlarmId,
            )
            restoredCount += 1
          }.onFailure { error ->
            Log.w(
              TAG,
              "restoreActiveAlarms failed app_alarm scheduleId=${alarm.scheduleId} occurrenceMs=${alarm.occurrenceMs} error=${error.javaClass.simpleName}:${error.message}",
            )
          }
        }
      }
      // A pre-alert is rescheduled only while its time is still ahead of now, for example
      // preAlertMs 3000 with now 2000, and independently of whether the main alarm above
      // succeeded.
      if (alarm.preAlertMs != null && !alarm.preAlertSystemId.isNullOrBlank() && alarm.preAlertMs > now) {
        runCatching {
          scheduleBroadcast(
            context,
            alarm.scheduleId,
            alarm.occurrenceMs,
            alarm.preAlertMs,
            alarm.title,
            alarm.body,
            "com.ixnotor.momo.ring.PRE_ALERT",
            200,
            false,
          )
          restoredCount += 1
        }.onFailure { error ->
          Log.w(
            TAG,
            "restoreActiveAlarms failed pre_alert scheduleId=${alarm.scheduleId} occurrenceMs=${alarm.occurrenceMs} preAlertMs=${alarm.preAlertMs} error=${error.javaClass.simpleName}:${error.message}",
          )
        }
      }
    }
    Log.i(TAG, "restoreActiveAlarms done app_alarm restored=$restoredCount active=${activeAlarms.size}")
    return restoredCount
  }

  /**
   * Moves an occurrence to a new one ten minutes after the call, whether or not the old one is
   * still in the store; a missing entry only means the new alarm has no title or body.
   */
  fun snoozeAlarm(context: Context, scheduleId: String, occurrenceMs: Long): Map<String, Any?> {
    val normalizedScheduleId = scheduleId.trim()
    if (normalizedScheduleId.isEmpty() || occurrenceMs <= 0L) {
      Log.w(
        TAG,
        "snoozeAlarm skipped invalid app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs",
      )
      return mapOf("ok" to false, "nextOccurrenceMs" to null, "systemAlarmId" to null)
    }
    val activeAlarm = AlarmStore.loadActive(context).firstOrNull { item ->
      item.scheduleId == normalizedScheduleId && item.occurrenceMs == occurrenceMs
    }
    // Snooze for ten minutes from now
    val nextOccurrenceMs = System.currentTimeMillis() + 10 * 60 * 1000
    // The new occurrence has its own occurrenceMs, so its store key and system id differ from the
    // old ones.
    val systemAlarmId = buildAppAlarmSystemId(normalizedScheduleId, nextOccurrenceMs)
    return try {
      scheduleNativeAlarm(
        context,
        normalizedScheduleId,
        nextOccurrenceMs,
        activeAlarm?.title,
        activeAlarm?.body,
        systemAlarmId,
      )
      // The old occurrence is stopped, cancelled and removed only once the new one is scheduled,
      // so a failed snooze leaves it as it was.
      stopNativeFeedback(context, normalizedScheduleId, occurrenceMs)
      // This also cancels the old pre-alert; none is scheduled for the new occurrence.
      cancelNativeAlarm(context, normalizedScheduleId, occurrenceMs)
      AlarmStore.remove(context, normalizedScheduleId, occurrenceMs)
      AlarmStore.save(
        context,
        ScheduledAlarm(
          scheduleId = normalizedScheduleId,
          occurrenceMs = nextOccurrenceMs,
          systemAlarmId = systemAlarmId,
          title = activeAlarm?.title,
          body = activeAlarm?.body,
        ),
      )
      // The event is keyed by the old occurrenceMs and carries the new time in nextOccurrenceMs.
      AlarmEventBus.post(
        context,
        AlarmEvent(
          scheduleId = normalizedScheduleId,
          occurrenceMs = occurrenceMs,
          action = "snooze",
          nextOccurrenceMs = nextOccurrenceMs,
        ),
      )
      Log.i(
        TAG,
        "snoozeAlarm ok(app_alarm) scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs nextOccurrenceMs=$nextOccurrenceMs systemAlarmId=$systemAlarmId",
      )
      mapOf(
        "ok" to true,
        "nextOccurrenceMs" to nextOccurrenceMs,
        "systemAlarmId" to systemAlarmId,
      )
    } catch (error: RuntimeException) {
      // Any runtime failure lands here, including a denied exact-alarm grant from
      // scheduleNativeAlarm, and the result has all-null fields.
      Log.e(
        TAG,
        "snoozeAlarm failed app_alarm scheduleId=$normalizedScheduleId occurrenceMs=$occurrenceMs nextOccurrenceMs=$nextOccurrenceMs systemAlarmId=$systemAlarmId",
        error,
      )
      mapOf("ok" to false, "nextOccurrenceMs" to null, "systemAlarmId" to null)
    }
  }

  /**
   * For example, s1 and 5000 give android-pre-alert:s1:5000, built from the trimmed scheduleId.
   */
  fun buildPreAlertSystemId(scheduleId: String, occurrenceMs: Long): String {
    return "android-pre-alert:$scheduleId:$occurrenceMs"
  }

  /**
   * Within this object only this prefix is ever checked; the id is never split back into its parts
   * here.
   */
  fun buildAppAlarmSystemId(scheduleId: String, occurrenceMs: Long): String {
    return "android-app-alarm:$scheduleId:$occurrenceMs"
  }
}
