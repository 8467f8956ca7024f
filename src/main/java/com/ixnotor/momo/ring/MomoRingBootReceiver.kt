/*
 * On boot completion, hands the restore of every stored alarm to AppAlarmScheduler; broadcasts
 * with any other action do nothing here.
 */
package com.ixnotor.momo.ring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Android drops every alarm at a reboot, so the stored ones are set again once it completes.
 */
class MomoRingBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
      AppAlarmScheduler.restoreActiveAlarms(context)
    }
  }
}
