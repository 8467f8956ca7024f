/*
 * Keeps alarm events as one JSON array string under a single preference key, and every call reads
 * and rewrites that string whole. Both locked methods share the key, so within this process a post
 * and a drain never interleave.
 */
package app.reminder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The queue of events for the app's JS, kept in SharedPreferences because the receiver runs while
 * JS may not. post and publish are the same append; drain hands the events over, oldest first.
 */
object AlarmEventBus {
  private const val PREFS = "momo_ring_events"
  private const val KEY = "queue"

  @Synchronized
  fun post(context: Context, event: AlarmEvent) {
    // Read, append, write back: without the lock, two posts at once could each write back a queue
    // missing the other's event.
    val queue = JSONArray(prefs(context).getString(KEY, null) ?: "[]")
    queue.put(
      JSONObject()
        .put("scheduleId", event.scheduleId)
        .put("occurrenceMs", event.occurrenceMs)
        .put("action", event.action)
        .putOpt("nextOccurrenceMs", event.nextOccurrenceMs),
    )
    prefs(context).edit().putString(KEY, queue.toString()).apply()
  }

  fun publish(context: Context, event: AlarmEvent) = post(context, event)

  @Synchronized
  fun drain(context: Context): List<Map<String, Any?>> {
    val queue = JSONArray(prefs(context).getString(KEY, null) ?: "[]")
    // The key is removed before the events are returned, so each event is handed out only once and
    // a second drain yields an empty list.
    prefs(context).edit().remove(KEY).apply()
    return (0 until queue.length()).map { index ->
      val item = queue.getJSONObject(index)
      mapOf(
        "scheduleId" to item.getString("scheduleId"),
        "occurrenceMs" to item.getLong("occurrenceMs"),
        "action" to item.getString("action"),
        "nextOccurrenceMs" to if (item.has("nextOccurrenceMs")) item.getLong("nextOccurrenceMs") else null,
      )
    }
  }

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
