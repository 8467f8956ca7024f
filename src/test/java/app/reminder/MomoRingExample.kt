/*
 * Drives the module end to end under Robolectric and prints each step instead of asserting. run
 * finds the module class through the config file, calls its functions by JS name through the
 * module definition, then fires shadow alarms and presses notification buttons. fireNext, press
 * and shownNotifications print what the shadows hold after each step.
 */
package app.reminder

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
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
import java.io.File

/**
 * The start: does the host's part (the Expo runtime loads the module named in
 * expo-module.config.json and calls its functions by JS name), then Android's part (alarms fire,
 * the service starts, notification buttons are pressed). Run by name: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class MomoRingExample {
  private val app = RuntimeEnvironment.getApplication()
  private val alarms = app.getSystemService(AlarmManager::class.java)!!
  private val notifications = app.getSystemService(NotificationManager::class.java)!!

  @Test
  fun run() {
    // The path is relative to the working directory, so the run must start in the folder that
    // holds the config.
    val config = JSONObject(File("expo-module.config.json").readText())
    // Only the first Android module listed is loaded.
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    // The module needs a context before any call, and without one its functions throw, as
    // ReminderModuleTest checks.
    module.appContext.reactContext = app
    val definition = module.definition()
    println("loaded $className as ${definition.name}")
    fun js(name: String, vararg args: Any?): Any? =
      definition.call(name, *args).also { println("$name(${args.joinToString()}) -> $it") }

    // Exact alarms must be allowed, or registerAlarm refuses with exact_alarm_denied.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val hour = 3_600_000.0
    // Times are doubles because JS numbers arrive as doubles, and toLong drops any fraction.
    val standup = (System.currentTimeMillis() + hour).toLong().toDouble()
    val dentist = standup + hour
    js("registerAlarm", "standup", standup, "晨会", "三号会议室", "工作")
    js("registerAlarm", "dentist", dentist, "看牙", null, "个人")
    // hour / 6 is 600000 ms, so the pre-alert is due ten minutes before standup.
    js("registerPreAlert", "standup", standup, standup - hour / 6, "晨会", "十分钟后开始")
    js("listActive")
    js("capability")
    js("requestAuthorization")
    for (opener in listOf("openExactAlarmSettings", "openNotificationSettings", "openAutoStartSettings", "openBatteryOptimizationSettings")) {
      js(opener)
      shadowOf(app).nextStartedActivity.let { println("  started ${it.action} ${it.data ?: it.extras}") }
    }
    js("isIgnoringBatteryOptimizations")
    js("cancelPreAlert", "dentist", dentist)
    js("cancelAlarm", "dentist", dentist)
    js("cancelAlarmDetailed", "dentist", dentist)
    js("drainEvents")
    // A blank id is refused, so nothing new is set.
    js("registerAlarm", " ", standup, null, null, null)

    // With dentist cancelled, the earliest alarm is the standup pre-alert.
    fireNext()
    press("关闭")
    // The phone's default alarm sound, which the ringing service plays.
    val sound = Uri.parse("content://media/internal/audio/media/7")
    Settings.System.putString(app.contentResolver, Settings.System.ALARM_ALERT, sound.toString())
    // The shadow player needs the URI's media info, or setDataSource and prepare fail and only the
    // vibration runs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(30_000, 0))
    // Now the standup alarm itself fires, and the receiver asks for the ringing service.
    fireNext()
    val service = shadowOf(app).nextStartedService
    println("receiver asked for $service")
    // Robolectric only records the start request, so the service is built from that intent and its
    // onStartCommand is run by hand.
    Robolectric.buildService(com.ixnotor.momo.ring.MomoRingAlarmService::class.java, service).create().startCommand(0, 1)
    println("ringing: sound=${AlarmFeedbackController.player?.isPlaying} vibrating=${shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating}")
    // Snoozing sets a new occurrence ten minutes on, and the next fireNext fires it.
    press("10 分钟后提醒")
    js("listActive")
    fireNext()
    press("完成")
    js("drainEvents")
    js("listActive")
  }

  private fun fireNext() {
    // When nothing is scheduled, this prints a line and returns.
    val alarm = shadowOf(alarms).peekNextScheduledAlarm() ?: return println("no alarm is set")
    println("Android fires ${shadowOf(alarm.operation).savedIntent.action} due at ${alarm.triggerAtMs}")
    shadowOf(alarms).fireAlarm(alarm)
    // Runs the broadcast queued by the fired alarm before the notifications are read.
    ShadowLooper.idleMainLooper()
    shownNotifications()
  }

  private fun press(button: String) {
    val action = notifications.activeNotifications.flatMap { it.notification.actions.orEmpty().toList() }
      .first { it.title == button }
    println("user presses \"$button\"")
    action.actionIntent.send()
    ShadowLooper.idleMainLooper()
    shownNotifications()
  }

  private fun shownNotifications() {
    for (shown in notifications.activeNotifications) {
      val n = shown.notification
      println("  shows ${n.extras.getString("android.title")}: ${n.extras.getCharSequence("android.text")} [${n.actions.orEmpty().joinToString { it.title }}]")
    }
  }
}
