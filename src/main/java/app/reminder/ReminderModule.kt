/*
 * Exposes alarm scheduling and device power-settings helpers to JavaScript as an Expo module. Each
 * JS entry point turns Double millisecond arguments into Long and passes them, together with the
 * current React context, to AppAlarmScheduler. Results come back unchanged, except in listActive,
 * which reshapes each record into a map. The settings openers each build an ordered chain of
 * intents and stop at the first one that launches, using a shared helper that turns launch errors
 * into false. Every entry point needs the React context, so calls made before it exists throw.
 */
package app.reminder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import com.ixnotor.momo.ring.AppAlarmScheduler

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ReminderModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("MomoRing")

    // JS numbers arrive as Double, and toLong truncates toward zero, so 1500.9 becomes 1500;
    // Kotlin turns NaN into 0.
    Function("registerAlarm") {
      scheduleId: String,
      occurrenceMs: Double,
      title: String?,
      body: String?,
      calendarDisplayName: String? ->
      registerAlarm(scheduleId, occurrenceMs.toLong(), title, body, calendarDisplayName)
    }

    Function("cancelAlarm") { scheduleId: String, occurrenceMs: Double ->
      cancelAlarm(scheduleId, occurrenceMs.toLong())
    }

    Function("cancelAlarmDetailed") { scheduleId: String, occurrenceMs: Double ->
      cancelAlarmDetailed(scheduleId, occurrenceMs.toLong())
    }

    Function("registerPreAlert") {
      scheduleId: String,
      occurrenceMs: Double,
      preAlertMs: Double,
      title: String?,
      body: String?
      ->
      registerPreAlert(
        scheduleId = scheduleId,
        occurrenceMs = occurrenceMs.toLong(),
        preAlertMs = preAlertMs.toLong(),
        title = title,
        body = body,
      )
    }

    Function("cancelPreAlert") { scheduleId: String, occurrenceMs: Double ->
      cancelPreAlert(scheduleId, occurrenceMs.toLong())
    }

    Function("listActive") {
      listActiveAlarms()
    }

    Function("capability") {
      getCapabilities()
    }

    // This only resolves the promise with the same capability map that capability returns; nothing
    // here prompts the user.
    AsyncFunction("requestAuthorization") { promise: Promise ->
      resolveCapabilities(promise)
    }

    Function("drainEvents") {
      AlarmEventBus.drain(requireReactContext())
    }

    Function("openExactAlarmSettings") {
      openExactAlarmSettings()
    }

    Function("openNotificationSettings") {
      openNotificationSettings()
    }

    Function("openAutoStartSettings") {
      openAutoStartSettings()
    }

    Function("openBatteryOptimizationSettings") {
      openBatteryOptimizationSettings()
    }

    Function("isIgnoringBatteryOptimizations") {
      isIgnoringBatteryOptimizations()
    }
  }

  /**
   * This resolves right away on the calling thread; a failure in getCapabilities or
   * requireReactContext throws instead of rejecting the promise.
   */
  private fun resolveCapabilities(promise: Promise) {
    promise.resolve(getCapabilities())
  }

  // The calendar display name is accepted from JS but not forwarded to the scheduler.
  private fun registerAlarm(
    scheduleId: String,
    occurrenceMs: Long,
    title: String?,
    body: String?,
    calendarDisplayName: String?,
  ): Map<String, Any?> {
    return AppAlarmScheduler.registerAlarm(requireReactContext(), scheduleId, occurrenceMs, title, body)
  }

  private fun cancelAlarm(scheduleId: String, occurrenceMs: Long): Boolean {
    return AppAlarmScheduler.isAlarmCancelled(requireReactContext(), scheduleId, occurrenceMs)
  }

  /**
   * This returns the scheduler's cancellation result map as-is; the plain cancelAlarm entry
   * returns only a Boolean.
   */
  private fun cancelAlarmDetailed(scheduleId: String, occurrenceMs: Long): Map<String, Any?> {
    return AppAlarmScheduler.cancelAlarm(requireReactContext(), scheduleId, occurrenceMs)
  }

  private fun registerPreAlert(
    scheduleId: String,
    occurrenceMs: Long,
    preAlertMs: Long,
    title: String?,
    body: String?,
  ): Map<String, Any?> {
    return AppAlarmScheduler.registerPreAlert(requireReactContext(), scheduleId, occurrenceMs, preAlertMs, title, body)
  }

  private fun cancelPreAlert(scheduleId: String, occurrenceMs: Long): Boolean {
    return AppAlarmScheduler.cancelPreAlert(requireReactContext(), scheduleId, occurrenceMs)
  }

  /**
   * Each active record becomes a plain map so it can cross the bridge; both occurrenceMs and
   * fireAtMs carry the record's occurrenceMs value.
   */
  private fun listActiveAlarms(): List<Map<String, Any?>> {
    return AppAlarmScheduler.listActiveAlarms(requireReactContext()).map {
      mapOf(
        "scheduleId" to it.scheduleId,
        "occurrenceMs" to it.occurrenceMs,
        "fireAtMs" to it.occurrenceMs,
        "systemAlarmId" to it.systemAlarmId,
        "title" to it.title,
        "body" to it.body,
        "preAlertMs" to it.preAlertMs,
        "preAlertSystemId" to it.preAlertSystemId,
      )
    }
  }

  private fun getCapabilities(): Map<String, Any?> {
    return AppAlarmScheduler.getAppAlarmCapability(requireReactContext())
  }

  private fun openExactAlarmSettings(): Boolean {
    val context = requireReactContext()
    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from API 31 (S). On older devices, or if
    // that screen fails to start, the app details page is opened instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val exactIntent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        data = Uri.parse("package:${context.packageName}")
      }
      if (startIntent(context, exactIntent)) {
        return true
      }
    }

    val appDetailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.parse("package:${context.packageName}")
    }
    return startIntent(context, appDetailsIntent)
  }

  private fun openNotificationSettings(): Boolean {
    val context = requireReactContext()
    // The per-app notification screen and EXTRA_APP_PACKAGE need API 26 (O); below that only the
    // generic app details page is available.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      }
    } else {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${context.packageName}")
      }
    }
    return startIntent(context, intent)
  }

  private fun openBatteryOptimizationSettings(): Boolean {
    val context = requireReactContext()
    // The fallbacks run in order: the direct exemption request for this package, then the
    // system-wide optimization list, then app details. The result is false only if all three fail
    // to start.
    val requestIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
      data = Uri.parse("package:${context.packageName}")
    }
    if (startIntent(context, requestIntent)) {
      return true
    }

    val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    if (startIntent(context, settingsIntent)) {
      return true
    }

    val appDetailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.parse("package:${context.packageName}")
    }
    return startIntent(context, appDetailsIntent)
  }

  private fun isIgnoringBatteryOptimizations(): Boolean {
    val context = requireReactContext()
    // A missing or non-PowerManager service, or any throw from the query, is reported as false, so
    // the caller cannot tell "not exempt" from "unknown".
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
    return try {
      powerManager.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Throwable) {
      false
    }
  }

  // Tries vendor-specific auto-start screens first, then falls back to the app details page.
  private fun openAutoStartSettings(): Boolean {
    val context = requireReactContext()
    // A null BRAND or MANUFACTURER becomes an empty string, which matches no vendor check, so only
    // the app details intent is queued.
    val brand = (Build.BRAND ?: "").lowercase()
    val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
    val candidates = mutableListOf<Intent>()

    // The checks use substring matching on lowercased values and are not exclusive. A device that
    // matches several groups gets every matching group's screens, in the order they appear here.
    if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") || manufacturer.contains("xiaomi")) {
      candidates += ComponentName(
        "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity",
      ).toIntent()
    }
    if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") || manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")) {
      candidates += ComponentName(
        "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
      ).toIntent()
      candidates += ComponentName(
        "com.oppo.safe",
        "com.oppo.safe.permission.startup.StartupAppListActivity",
      ).toIntent()
      candidates += ComponentName(
        "com.coloros.oppoguardelf",
        "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
      ).toIntent()
    }
    if (brand.contains("vivo") || brand.contains("iqoo") || manufacturer.contains("vivo")) {
      candidates += ComponentName(
        "com.vivo.permissionmanager",
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
      ).toIntent()
      candidates += ComponentName(
        "com.iqoo.secure",
        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
      ).toIntent()
    }
    if (brand.contains("honor") || manufacturer.contains("honor")) {
      candidates += ComponentName(
        "com.hihonor.systemmanager",
        "com.hihonor.systemmanager.optimize.process.ProtectActivity",
      ).toIntent()
      candidates += ComponentName(
        "com.hihonor.systemmanager",
        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
      ).toIntent()
      candidates += ComponentName(
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
      ).toIntent()
    }

    // App details is always appended last, so the list is never empty and the generic page is
    // tried only after all vendor screens fail.
    candidates += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.parse("package:${context.packageName}")
    }

    // any stops at the first intent that starts, so later candidates are never launched once one
    // succeeds.
    return candidates.any { startIntent(context, it) }
  }

  /**
   * This builds an explicit intent with only a component and no action. If the package or activity
   * is absent, or the activity is not exported, startActivity throws and startIntent returns
   * false.
   */
  private fun ComponentName.toIntent(): Intent {
    return Intent().setComponent(this)
  }

  /**
   * This mutates the passed intent by adding FLAG_ACTIVITY_NEW_TASK, which is needed when starting
   * an activity from a non-Activity context. Any Throwable, such as ActivityNotFoundException or
   * SecurityException, becomes false so callers can move on to their next fallback.
   */
  private fun startIntent(context: Context, intent: Intent): Boolean {
    return try {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Every operation goes through this check, so a call made while appContext.reactContext is null
   * throws IllegalStateException to the JS caller instead of running with a null context.
   */
  private fun requireReactContext(): Context {
    return appContext.reactContext
      ?: throw IllegalStateException("React context is not ready")
  }
}
