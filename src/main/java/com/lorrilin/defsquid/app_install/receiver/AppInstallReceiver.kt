/*
 * Listens for package install, add and remove broadcasts and, only when the "SCAN_NEW_APPS"
 * preference is on, turns each one into an AppInfo. It rebroadcasts that AppInfo as
 * NEXT_SCAN_ACTION so NextScanReceiver can dispatch it. Installs build the AppInfo from the
 * PackageManager label, source path and package name, while removals carry only the package name.
 * Any exception is logged and the broadcast is dropped.
 */
package com.lorrilin.defsquid.app_install.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lorrilin.defsquid.data.model.AppInfo

class AppInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        try {
            // Package URIs have the form "package:<name>", so the text after the prefix is the
            // package name; a null data string ends handling here.
            val packageName = intent.dataString?.split("package:")?.let { it[1] } ?: return


            val prefs = context.getSharedPreferences("DefSquidPref", Context.MODE_PRIVATE)

            // Defaults to false, so nothing is forwarded until the setting has been saved as true.
            val isAutoScanEnabled = prefs.getBoolean("SCAN_NEW_APPS", false)

            if (!isAutoScanEnabled) {
                return
            }

            when (intent.action) {
                Intent.ACTION_PACKAGE_INSTALL, Intent.ACTION_PACKAGE_ADDED -> {
                    // Throws NameNotFoundException if the package is already gone, which the catch
                    // below logs.
                    val application = context.packageManager.getApplicationInfo(packageName, 0)
                    val queueApp = AppInfo.create(
                        application.loadLabel(context.packageManager).toString(),
                        application.sourceDir,
                        application.packageName
                    )
                    val queueIntent = Intent("com.lorrilin.defsquid.NEXT_SCAN_ACTION")
                    queueIntent.putExtra("QUEUE_APP_KEY", queueApp)
                    context.sendBroadcast(queueIntent)
                }
                Intent.ACTION_PACKAGE_REMOVED -> {
                    // A removal flagged as replacing belongs to an update that is followed by
                    // PACKAGE_ADDED, so it is skipped.
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                    val queueApp = AppInfo.createForRemoval(packageName)
                    val queueIntent = Intent("com.lorrilin.defsquid.NEXT_SCAN_ACTION")
                    queueIntent.putExtra("QUEUE_APP_KEY", queueApp)
                    context.sendBroadcast(queueIntent)
                }
            }
        } catch (ex: Exception) {
            // Logs an empty message when the exception has none.
            Log.e("AppInstallReceiver", ex.message ?: "")
        }
    }
}
