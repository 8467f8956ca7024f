/*
 * One alarm event for the JS side, queued by AlarmEventBus until drained.
 */
package app.reminder

data class AlarmEvent(
  val scheduleId: String,
  val occurrenceMs: Long,
  val action: String,
  val nextOccurrenceMs: Long? = null,
)
