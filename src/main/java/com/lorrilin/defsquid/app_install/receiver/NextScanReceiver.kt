/*
 * Sends scan work to AppInstallService or AppUninstallService and keeps pending install scans in a
 * first-in first-out queue. The queue is stored as a JSON list of AppInfo under
 * "IN_QUEUE_APPS_KEY" in the "DefSquidPref" preferences. A NEXT_SCAN_ACTION that carries an app
 * starts the matching service at once, except that an install arriving while
 * ChannelService.instance.channel is non-null is appended to the queue instead. A NEXT_SCAN_ACTION
 * with no app takes the head of the queue, starts its service and then removes it from storage.
 */
package com.lorrilin.defsquid.app_install.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorrilin.defsquid.data.model.AppInfo
import com.lorrilin.defsquid.app_install.service.AppInstallService
import com.lorrilin.defsquid.app_install.service.AppUninstallService
import com.lorrilin.defsquid.app_install.service.ChannelService
import com.lorrilin.defsquid.utils.PrefsHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class NextScanReceiver : BroadcastReceiver() {

    /**
     * Returns the queue head without changing storage; an absent key parses from "[]" to an empty
     * list, giving null.
     */
    private fun peekQueuedApp(context: Context): AppInfo? {
        val prefs = context.getSharedPreferences("DefSquidPref", Context.MODE_PRIVATE)
        val queueAppsStr = prefs.getString("IN_QUEUE_APPS_KEY", "[]")
        val queueApps: List<AppInfo> = Gson().fromJson(queueAppsStr, object : TypeToken<List<AppInfo>>() {}.type)
        return queueApps.firstOrNull()
    }

    private fun removeQueuedApp(context: Context, app: AppInfo) {
        val prefs = context.getSharedPreferences("DefSquidPref", Context.MODE_PRIVATE)
        val queueAppsStr = prefs.getString("IN_QUEUE_APPS_KEY", "[]")
        val queueApps: List<AppInfo> = Gson().fromJson(queueAppsStr, object : TypeToken<List<AppInfo>>() {}.type)
        // Filters by package name, so every queued entry for that package is dropped, not only the
        // first.
        val newQueue = queueApps.filter { it.packageName != app.packageName }

        PrefsHelper.save(context, "IN_QUEUE_APPS_KEY", Gson().toJson(newQueue))
    }

    private fun enqueueApp(context: Context, app: AppInfo) {
        val prefs = context.getSharedPreferences("DefSquidPref", Context.MODE_PRIVATE)
        val queueAppsStr = prefs.getString("IN_QUEUE_APPS_KEY", "[]")
        val queueApps = Gson().fromJson<List<AppInfo>>(queueAppsStr, object : TypeToken<List<AppInfo>>() {}.type)
        // Copies into a mutable list because the parsed result is a read-only List; appending at
        // the end keeps the order that peekQueuedApp reads from the front.
        val newQueue = ArrayList<AppInfo>()
        newQueue.addAll(queueApps)
        newQueue.add(app)
        PrefsHelper.save(context, "IN_QUEUE_APPS_KEY", Gson().toJson(newQueue))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        if (intent.action == "com.lorrilin.defsquid.NEXT_SCAN_ACTION") {
            // A missing extra means advance the queue rather than handle a new app.
            val queueApp = intent.extras?.get("QUEUE_APP_KEY") as AppInfo?


            if (queueApp == null) {
                val queuedApp = peekQueuedApp(context)
                if (queuedApp != null) {
                    // Queued entries are routed by the same isInstall rule as direct requests.
                    val i = if (queuedApp.isInstall) {
                        Intent(context, AppInstallService::class.java)
                    } else {
                        Intent(context, AppUninstallService::class.java)
                    }

                    i.putExtra("QUEUE_APP_KEY", queuedApp)
                    context.startService(i)

                    // The head is removed only after its service has been started, so each empty
                    // NEXT_SCAN_ACTION shrinks the queue by one.
                    removeQueuedApp(context, queuedApp)
                }
            } else {
                val serviceIntent: Intent
                if (queueApp.isInstall) {
                    // An install scan is already running: keep this app for later
                    if (ChannelService.instance.channel != null) {
                        enqueueApp(context, queueApp)
                        return
                    }
                    serviceIntent = Intent(context, AppInstallService::class.java)
                } else {
                    // Removals skip the channel check and start immediately, even while an install
                    // scan is running.
                    serviceIntent = Intent(context, AppUninstallService::class.java)
                }
                serviceIntent.putExtra("QUEUE_APP_KEY", queueApp)
                context.startService(serviceIntent)
            }
        }
    }
}
