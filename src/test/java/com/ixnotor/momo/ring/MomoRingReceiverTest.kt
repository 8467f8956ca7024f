/*
 * Exercises what follows an alarm firing: MomoRingReceiver's handling of fire, pre-alert and
 * button broadcasts, the ringing service, and the restore at boot. Alarms are registered through
 * AppAlarmScheduler, fired through the shadow alarm manager, and buttons are pressed by sending
 * their PendingIntents. Each step ends with idleMainLooper so that queued broadcasts run before
 * the checks.
 */
package com.ixnotor.momo.ring

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import app.reminder.AlarmEventBus
import app.reminder.AlarmFeedbackController
import app.reminder.AlarmStore
import app.reminder.ScheduledAlarm
import app.reminder.events
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MomoRingReceiverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  /**
   * A Long in ms, since AppAlarmScheduler takes milliseconds directly rather than JS doubles.
   */
  private val occurrence = System.currentTimeMillis() + 3_600_000

  init {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
  }

  private fun fireNext() {
    // Fires the earliest scheduled alarm, and the !! fails the test when none is set.
    alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm()!!)
    ShadowLooper.idleMainLooper()
  }

  /**
   * Null when nothing is shown, and also null when more than one notification is shown.
   */
  private fun shown(): Notification? = notifications.activeNotifications.singleOrNull()?.notification

  private fun press(button: String) {
    // Sends the button's PendingIntent as a tap would.
    shown()!!.actions.first { it.title == button }.actionIntent.send()
    ShadowLooper.idleMainLooper()
  }

  private fun ringing() {
    AppAlarmScheduler.registerAlarm(app, "a", occurrence, "晨会", null)
    fireNext()
  }

  @Test
  fun alarmFireStartsTheServiceShowsTheButtonsAndQueuesFire() {
    ringing()
    // The receiver only asks for the service, and Robolectric records that request without running
    // it.
    assertEquals(MomoRingAlarmService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    assertEquals(listOf("完成", "10 分钟后提醒"), shown()!!.actions.map { it.title })
    assertEquals("晨会", shown()!!.extras.getString(Notification.EXTRA_TITLE))
    // The fire event is queued as soon as the alarm fires.
    assertEquals(listOf("a" to "fire"), AlarmEventBus.drain(app).events())
  }

  @Test
  fun preAlertShowsAndItsCloseButtonDismissesIt() {
    // A body of " " counts as blank, so the text falls back to the pre-alert default.
    AppAlarmScheduler.registerPreAlert(app, "a", occurrence, occurrence - 600_000, null, " ")
    fireNext()
    assertEquals(listOf("关闭"), shown()!!.actions.map { it.title })
    assertEquals("日程即将开始", shown()!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    press("关闭")
    assertNull(shown())
    // Closing is reported as its own action, pre_alert_close.
    assertEquals(listOf("a" to "pre_alert_close"), AlarmEventBus.drain(app).events())
  }

  @Test
  fun finishButtonCompletesTheOccurrence() {
    ringing()
    press("完成")
    // Finishing removes the stored entry and every system alarm, clears the notification, and
    // queues complete_occurrence after fire.
    assertTrue(AlarmStore.loadActive(app).isEmpty())
    assertTrue(alarmManager.scheduledAlarms.isEmpty())
    assertNull(shown())
    assertEquals(listOf("a" to "fire", "a" to "complete_occurrence"), AlarmEventBus.drain(app).events())
  }

  @Test
  fun snoozeButtonSetsTheAlarmTenMinutesOn() {
    ringing()
    // Drains the fire event so that only the snooze event is left.
    AlarmEventBus.drain(app)
    val before = System.currentTimeMillis()
    press("10 分钟后提醒")
    val next = alarmManager.peekNextScheduledAlarm()!!.alarmClockInfo!!.triggerTime
    // The new time is the press time plus 600000 ms, and the 1000 ms slack covers time passing
    // during the press.
    assertTrue(next - before in 600_000..601_000)
    // The snoozed time replaces the old occurrence in the store and keeps its title.
    assertEquals(listOf(next), AlarmStore.loadActive(app).map { it.occurrenceMs })
    assertEquals("晨会", AlarmStore.loadActive(app).single().title)
    assertEquals(
      mapOf("scheduleId" to "a", "occurrenceMs" to occurrence, "action" to "snooze", "nextOccurrenceMs" to next),
      AlarmEventBus.drain(app).single(),
    )
  }

  @Test
  fun swipingTheAlarmAwayCleansUpWithoutEvent() {
    ringing()
    AlarmEventBus.drain(app)
    // The delete intent is what a swipe sends.
    shown()!!.deleteIntent.send()
    ShadowLooper.idleMainLooper()
    assertTrue(AlarmStore.loadActive(app).isEmpty())
    assertTrue(alarmManager.scheduledAlarms.isEmpty())
    // Swiping clears the store and the alarms but queues no event.
    assertTrue(AlarmEventBus.drain(app).isEmpty())
  }

  @Test
  fun serviceRingsUntilStopped() {
    val sound = Uri.parse("content://media/internal/audio/media/7")
    // Sets the default alarm sound and gives the shadow player its length, so playback can start.
    Settings.System.putString(app.contentResolver, Settings.System.ALARM_ALERT, sound.toString())
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(30_000, 0))
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    val service = Robolectric.buildService(
      MomoRingAlarmService::class.java,
      Intent().putExtra("scheduleId", "a").putExtra("occurrenceMs", occurrence),
    ).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isForegroundStopped.not() && shadowOf(service).lastForegroundNotification != null)
    assertEquals(true, AlarmFeedbackController.player?.isPlaying)
    assertTrue(vibrator.isVibrating)
    // Cancelling the ringing occurrence must silence the sound and vibration and ask for the
    // service to stop.
    AppAlarmScheduler.cancelAlarm(app, "a", occurrence)
    assertNull(AlarmFeedbackController.player)
    assertTrue(!vibrator.isVibrating)
    assertEquals(MomoRingAlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test
  fun broadcastWithBlankIdChangesNothing() {
    AppAlarmScheduler.registerAlarm(app, "a", occurrence, null, null)
    app.sendBroadcast(
      Intent(app, MomoRingReceiver::class.java)
        .setAction("com.ixnotor.momo.ring.ALARM_FINISH")
        .putExtra("scheduleId", " ")
        .putExtra("occurrenceMs", occurrence),
    )
    ShadowLooper.idleMainLooper()
    assertEquals(1, AlarmStore.loadActive(app).size)
    assertEquals(1, alarmManager.scheduledAlarms.size)
    assertTrue(AlarmEventBus.drain(app).isEmpty())
  }

  @Test
  fun bootCompletedRestoresStoredAlarms() {
    val past = System.currentTimeMillis() - 1_000
    // Two future alarms and one already past, each with an id built by buildAppAlarmSystemId.
    for ((id, time) in listOf("a" to occurrence, "b" to occurrence + 1, "past" to past)) {
      AlarmStore.save(app, ScheduledAlarm(id, time, AppAlarmScheduler.buildAppAlarmSystemId(id, time), null, null))
    }
    // Adds a pre-alert to a, so the restore should set three system alarms.
    AlarmStore.savePreAlert(app, "a", occurrence, occurrence - 600_000, "android-pre-alert:a:$occurrence")
    // Sent without a component, so it reaches the receivers registered for boot completion,
    // MomoRingBootReceiver among them.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    ShadowLooper.idleMainLooper()
    val set = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.run { getStringExtra("scheduleId") to action } }
    assertEquals(
      setOf("a" to "com.ixnotor.momo.ring.ALARM_FIRE", "b" to "com.ixnotor.momo.ring.ALARM_FIRE", "a" to "com.ixnotor.momo.ring.PRE_ALERT"),
      set.toSet(),
    )
    // The past entry is not restored; it is completed and dropped from the store.
    assertEquals(listOf("a", "b"), AlarmStore.loadActive(app).map { it.scheduleId }.sorted())
    assertEquals(listOf("past" to "complete_occurrence"), AlarmEventBus.drain(app).events())
  }
}
