package app.reminder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The active alarms, kept in SharedPreferences so that they outlive the process and can be restored
 * after a reboot. There is one entry per scheduleId and occurrenceMs.
 */
object AlarmStore {
  private const val PREFS = "momo_ring_alarms"
  private const val KEY = "active"

  @Synchronized
  fun loadActive(context: Context): List<ScheduledAlarm> {
    val array = JSONArray(prefs(context).getString(KEY, null) ?: "[]")
    return (0 until array.length()).map { index ->
      val item = array.getJSONObject(index)
      ScheduledAlarm(
        scheduleId = item.getString("scheduleId"),
        occurrenceMs = item.getLong("occurrenceMs"),
        systemAlarmId = item.optStringOrNull("systemAlarmId"),
        title = item.optStringOrNull("title"),
        body = item.optStringOrNull("body"),
        preAlertMs = if (item.has("preAlertMs")) item.getLong("preAlertMs") else null,
        preAlertSystemId = item.optStringOrNull("preAlertSystemId"),
      )
    }
  }

  /** Adds the entry, or replaces the one with the same scheduleId and occurrenceMs. */
  @Synchronized
  fun save(context: Context, alarm: ScheduledAlarm) {
    write(context, others(context, alarm.scheduleId, alarm.occurrenceMs) + alarm)
  }

  @Synchronized
  fun remove(context: Context, scheduleId: String, occurrenceMs: Long) {
    write(context, others(context, scheduleId, occurrenceMs))
  }

  /** Sets the pre-alert on the entry, or adds an entry that holds only the pre-alert. */
  @Synchronized
  fun savePreAlert(context: Context, scheduleId: String, occurrenceMs: Long, preAlertMs: Long, systemAlarmId: String) {
    val alarm = find(context, scheduleId, occurrenceMs)
      ?: ScheduledAlarm(scheduleId, occurrenceMs, systemAlarmId = null, title = null, body = null)
    save(context, alarm.copy(preAlertMs = preAlertMs, preAlertSystemId = systemAlarmId))
  }

  @Synchronized
  fun clearPreAlert(context: Context, scheduleId: String, occurrenceMs: Long) {
    val alarm = find(context, scheduleId, occurrenceMs) ?: return
    save(context, alarm.copy(preAlertMs = null, preAlertSystemId = null))
  }

  private fun find(context: Context, scheduleId: String, occurrenceMs: Long): ScheduledAlarm? =
    loadActive(context).firstOrNull { it.scheduleId == scheduleId && it.occurrenceMs == occurrenceMs }

  private fun others(context: Context, scheduleId: String, occurrenceMs: Long): List<ScheduledAlarm> =
    loadActive(context).filterNot { it.scheduleId == scheduleId && it.occurrenceMs == occurrenceMs }

  private fun write(context: Context, alarms: List<ScheduledAlarm>) {
    val array = JSONArray()
    for (alarm in alarms) {
      array.put(
        JSONObject()
          .put("scheduleId", alarm.scheduleId)
          .put("occurrenceMs", alarm.occurrenceMs)
          .putOpt("systemAlarmId", alarm.systemAlarmId)
          .putOpt("title", alarm.title)
          .putOpt("body", alarm.body)
          .putOpt("preAlertMs", alarm.preAlertMs)
          .putOpt("preAlertSystemId", alarm.preAlertSystemId),
      )
    }
    prefs(context).edit().putString(KEY, array.toString()).apply()
  }

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun JSONObject.optStringOrNull(name: String): String? = if (has(name)) getString(name) else null
}
