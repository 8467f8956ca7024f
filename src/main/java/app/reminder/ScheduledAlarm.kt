package app.reminder

/**
 * One active alarm, identified by scheduleId plus occurrenceMs. An entry may hold only a pre-alert.
 */
data class ScheduledAlarm(
  val scheduleId: String,
  val occurrenceMs: Long,
  val systemAlarmId: String?,
  val title: String?,
  val body: String?,
  val preAlertMs: Long? = null,
  val preAlertSystemId: String? = null,
)
