/*
 * Persists active alarms as one JSON array under a single preference key. Every change goes
 * through update, which loads the list, splits off the entry for one scheduleId and occurrenceMs,
 * and writes back the rest plus the changed entry, so entries added through update stay unique per
 * pair. loadActive and update share the object's lock.
 */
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
    // A missing key reads as an empty array, so a fresh install loads no alarms.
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
  fun save(context: Context, alarm: ScheduledAlarm) = update(context, alarm.scheduleId, alarm.occurrenceMs) { alarm }

  /**
   * Removing an absent entry just rewrites the list unchanged.
   */
  fun remove(context: Context, scheduleId: String, occurrenceMs: Long) = update(context, scheduleId, occurrenceMs) { null }

  /** Sets the pre-alert on the entry, or adds an entry that holds only the pre-alert. */
  fun savePreAlert(context: Context, scheduleId: String, occurrenceMs: Long, preAlertMs: Long, systemAlarmId: String) =
    update(context, scheduleId, occurrenceMs) { alarm ->
      (alarm ?: ScheduledAlarm(scheduleId, occurrenceMs, systemAlarmId = null, title = null, body = null))
        .copy(preAlertMs = preAlertMs, preAlertSystemId = systemAlarmId)
    }

  /**
   * Without an entry there is nothing to clear, so change returns null and no entry is created.
   */
  fun clearPreAlert(context: Context, scheduleId: String, occurrenceMs: Long) =
    update(context, scheduleId, occurrenceMs) { alarm -> alarm?.copy(preAlertMs = null, preAlertSystemId = null) }

  /**
   * Reads the store once and writes back the entries of other occurrences, then what change makes
   * of this occurrence's entry (null when there is none); a null result drops it.
   */
  @Synchronized
  private fun update(context: Context, scheduleId: String, occurrenceMs: Long, change: (ScheduledAlarm?) -> ScheduledAlarm?) {
    // partition keeps the order of the other entries, and the changed entry is appended last, so a
    // saved entry moves to the end of the stored list.
    val (same, others) = loadActive(context).partition { it.scheduleId == scheduleId && it.occurrenceMs == occurrenceMs }
    // Only the first match is passed to change, so any further duplicates of the pair are dropped
    // by this write.
    write(context, others + listOfNotNull(change(same.firstOrNull())))
  }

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
    // apply writes to disk in the background, but the in-memory preferences change at once, so the
    // next loadActive already sees this list.
    prefs(context).edit().putString(KEY, array.toString()).apply()
  }

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * getString throws on a missing key, and this turns its absence into null.
   */
  private fun JSONObject.optStringOrNull(name: String): String? = if (has(name)) getString(name) else null
}
