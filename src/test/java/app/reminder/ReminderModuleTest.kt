/*
 * Checks the JS-facing module functions against Robolectric shadows of the alarm, package and
 * power managers. Each test calls functions by name through the module definition, then inspects
 * the scheduled alarms, AlarmStore and the event queue. occurrence lies an hour ahead, so every
 * registration is in the future.
 */
package app.reminder

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ReminderModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val module = ReminderModule().apply { appContext.reactContext = app }.definition()
  /**
   * One hour ahead in ms, as a Double because JS numbers arrive as doubles.
   */
  private val occurrence = (System.currentTimeMillis() + 3_600_000).toDouble()

  init {
    // Exact alarms are allowed by default, and the denied cases switch this off inside their own
    // test.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
  }

  private fun js(name: String, vararg args: Any?): Any? = module.call(name, *args)

  @Suppress("UNCHECKED_CAST")
  private fun listActive() = js("listActive") as List<Map<String, Any?>>

  /**
   * The intent action of each scheduled alarm tells the alarm kinds apart.
   */
  private fun scheduledActions() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }

  @Test
  fun registerAlarmSetsAnAlarmClockAndStoresTheEntry() {
    // The id is trimmed: " standup " is stored and returned as standup, and the system id takes
    // the form android-app-alarm:<id>:<ms>.
    assertEquals(
      mapOf("ok" to true, "systemAlarmId" to "android-app-alarm:standup:${occurrence.toLong()}"),
      js("registerAlarm", " standup ", occurrence, "晨会", "三号会议室", "工作"),
    )
    val alarm = alarmManager.peekNextScheduledAlarm()!!
    // Set as an alarm clock whose trigger time is the occurrence itself.
    assertEquals(occurrence.toLong(), alarm.alarmClockInfo?.triggerTime)
    assertEquals("com.ixnotor.momo.ring.ALARM_FIRE", shadowOf(alarm.operation).savedIntent.action)
    val entry = listActive().single()
    assertEquals(listOf("standup", "晨会", "三号会议室"), listOf(entry["scheduleId"], entry["title"], entry["body"]))
  }

  @Test
  fun registerAlarmRefusesBlankIdPastTimeAndDeniedPermission() {
    // A blank id and a time already past both return ok false.
    assertEquals(false, (js("registerAlarm", " ", occurrence, null, null, null) as Map<*, *>)["ok"])
    assertEquals(false, (js("registerAlarm", "a", System.currentTimeMillis() - 1.0, null, null, null) as Map<*, *>)["ok"])
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    // With exact alarms denied the reason is exact_alarm_denied, and none of the three refused
    // calls leaves an alarm or an entry.
    assertEquals("exact_alarm_denied", (js("registerAlarm", "a", occurrence, null, null, null) as Map<*, *>)["reason"])
    assertTrue(alarmManager.scheduledAlarms.isEmpty())
    assertTrue(listActive().isEmpty())
  }

  @Test
  fun cancelAlarmClearsTheAlarmAndTheEntry() {
    js("registerAlarm", "a", occurrence, null, null, null)
    // The pre-alert one minute earlier means cancelAlarm must clear two system alarms.
    js("registerPreAlert", "a", occurrence, occurrence - 60_000, null, null)
    assertEquals(true, js("cancelAlarm", "a", occurrence))
    assertTrue(alarmManager.scheduledAlarms.isEmpty())
    assertTrue(listActive().isEmpty())
    // The entry is already gone, so the detailed cancel reports not_found.
    assertEquals("not_found", (js("cancelAlarmDetailed", "a", occurrence) as Map<*, *>)["reason"])
    assertEquals(
      mapOf("ok" to false, "reason" to "invalid_args", "shouldClearActive" to false, "providerVerified" to false),
      (js("cancelAlarmDetailed", "", occurrence) as Map<*, *>) - "message",
    )
    // A zero occurrence makes cancelAlarm return false.
    assertEquals(false, js("cancelAlarm", "a", 0.0))
  }

  @Test
  fun registerPreAlertSetsAnExactAlarmBeforeTheOccurrence() {
    val preAlert = occurrence - 600_000
    assertEquals(true, (js("registerPreAlert", "a", occurrence, preAlert, "晨会", null) as Map<*, *>)["ok"])
    val alarm = alarmManager.peekNextScheduledAlarm()!!
    // A pre-alert uses a plain exact alarm, not an alarm clock, so it has a trigger time but no
    // alarmClockInfo.
    assertEquals(preAlert.toLong(), alarm.triggerAtMs)
    assertNull(alarm.alarmClockInfo)
    assertEquals("com.ixnotor.momo.ring.PRE_ALERT", shadowOf(alarm.operation).savedIntent.action)
    // An entry that holds only a pre-alert is still listed.
    assertEquals(preAlert.toLong(), listActive().single()["preAlertMs"])
    // A pre-alert set at the occurrence itself is refused.
    assertEquals(false, (js("registerPreAlert", "b", occurrence, occurrence, null, null) as Map<*, *>)["ok"])
  }

  @Test
  fun cancelPreAlertKeepsTheAlarm() {
    js("registerAlarm", "a", occurrence, "晨会", null, null)
    js("registerPreAlert", "a", occurrence, occurrence - 600_000, null, null)
    assertEquals(true, js("cancelPreAlert", "a", occurrence))
    // Only the main alarm stays set.
    assertEquals(listOf("com.ixnotor.momo.ring.ALARM_FIRE"), scheduledActions())
    val entry = listActive().single()
    // The title survives, while both pre-alert fields go back to null.
    assertEquals(listOf("晨会", null, null), listOf(entry["title"], entry["preAlertMs"], entry["preAlertSystemId"]))
  }

  @Test
  fun listActiveCompletesPastEntriesAndDropsEntriesWithoutIds() {
    val past = System.currentTimeMillis() - 1_000
    // Seeds the store directly with a past entry and one whose system id lacks the app's prefix.
    AlarmStore.save(app, ScheduledAlarm("past", past, "android-app-alarm:past:$past", null, null))
    AlarmStore.save(app, ScheduledAlarm("unknown", occurrence.toLong(), "other:1", null, null))
    js("registerAlarm", "a", occurrence, null, null, null)
    // listActive drops both seeded entries, and the store keeps only a afterwards, so listing also
    // rewrites the store.
    assertEquals(listOf("a"), listActive().map { it["scheduleId"] })
    assertEquals(listOf("a"), AlarmStore.loadActive(app).map { it.scheduleId })
    // The past entry is reported once as complete_occurrence, and the entry with the foreign id
    // produces no event.
    assertEquals(listOf("past" to "complete_occurrence"), js("drainEvents").events())
  }

  @Test
  fun capabilityAndRequestAuthorizationReportTheExactAlarmPermission() {
    val capability = js("capability") as Map<*, *>
    // With exact alarms allowed the tier is FULL, and requestAuthorization returns the same map.
    assertEquals(listOf("FULL", true, 16), listOf(capability["tier"], capability["exactAlarm"], capability["maxSlots"]))
    assertEquals(capability, js("requestAuthorization"))
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    val denied = js("requestAuthorization") as Map<*, *>
    // Once exact alarms are denied, the tier drops to LOCAL_FAILED with zero slots.
    assertEquals(listOf("LOCAL_FAILED", false, 0), listOf(denied["tier"], denied["exactAlarm"], denied["maxSlots"]))
  }

  @Test
  fun drainEventsGivesEventsOldestFirstOnce() {
    AlarmEventBus.post(app, AlarmEvent("a", 1, "fire"))
    // post and publish feed the same queue in call order; an event without a next time drains with
    // nextOccurrenceMs null.
    AlarmEventBus.publish(app, AlarmEvent("a", 1, "snooze", 2))
    assertEquals(
      listOf(
        mapOf("scheduleId" to "a", "occurrenceMs" to 1L, "action" to "fire", "nextOccurrenceMs" to null),
        mapOf("scheduleId" to "a", "occurrenceMs" to 1L, "action" to "snooze", "nextOccurrenceMs" to 2L),
      ),
      js("drainEvents"),
    )
    // The first drain emptied the queue.
    assertEquals(emptyList<Any>(), js("drainEvents"))
  }

  @Test
  fun settingsOpenersStartTheirScreen() {
    val started = listOf("openExactAlarmSettings", "openNotificationSettings", "openAutoStartSettings", "openBatteryOptimizationSettings")
      .map { assertEquals(it, true, js(it)); shadowOf(app).nextStartedActivity }
    assertEquals(
      listOf(
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      ),
      started.map { it.action },
    )
    // The exact alarm screen targets this package through a package: URI, and the notification
    // screen targets it through the package extra.
    assertEquals("package:${app.packageName}", started[0].dataString)
    assertEquals(app.packageName, started[1].getStringExtra(Settings.EXTRA_APP_PACKAGE))
    // Every screen is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
    assertTrue(started.all { it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 })
    // A vendor's auto-start screen comes before the app details page.
    ShadowBuild.setBrand("Redmi")
    js("openAutoStartSettings")
    // For that brand, the started component belongs to the vendor's package and not to the
    // settings app.
    assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component?.packageName)
  }

  @Test
  fun settingsOpenersFallBackToTheAppDetailsScreen() {
    // checkActivities makes startActivity fail for intents that no activity resolves, so with
    // nothing registered the opener returns false.
    shadowOf(app).checkActivities(true)
    assertEquals(false, js("openExactAlarmSettings"))
    val details = ComponentName("com.android.settings", "AppDetails")
    shadowOf(app.packageManager).addActivityIfNotPresent(details)
    // Registers an app details activity that accepts package: URIs, leaving it as the only screen
    // that resolves.
    shadowOf(app.packageManager).addIntentFilterForActivity(
      details,
      IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("package")
      },
    )
    for (opener in listOf("openExactAlarmSettings", "openBatteryOptimizationSettings", "openAutoStartSettings")) {
      assertEquals(opener, true, js(opener))
      // Once only the app details activity resolves, all three openers land on it.
      assertEquals(opener, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
  }

  @Test
  fun isIgnoringBatteryOptimizationsAsksThePowerManager() {
    // The shadow power manager does not exempt the app by default.
    assertEquals(false, js("isIgnoringBatteryOptimizations"))
    shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, js("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun functionsThrowWithoutReactContext() {
    // Built without a react context, so any function throws IllegalStateException.
    val bare = ReminderModule().definition()
    assertThrows(IllegalStateException::class.java) { bare.call("listActive") }
  }
}

/** Drained events as (scheduleId, action) pairs. */
fun Any?.events() = (this as List<*>).map { (it as Map<*, *>).let { e -> e["scheduleId"] to e["action"] } }
