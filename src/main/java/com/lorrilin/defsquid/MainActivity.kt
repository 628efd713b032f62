/*
 * Hosts the Flutter UI and ties it to the phone's package events. Dart's saveSetting calls on the
 * main channel go to PrefsHelper, and any other method is answered as not implemented. While the
 * activity lives, it is the static instance and keeps two receivers registered: one for package
 * adds, installs and removals, and one for the app's own next-scan action. onDestroy undoes all
 * three. notifyServiceUpdate relies on configureFlutterEngine having set channel first, or the
 * lateinit read throws.
 */
package com.lorrilin.defsquid

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.lorrilin.defsquid.app_install.receiver.AppInstallReceiver
import com.lorrilin.defsquid.app_install.receiver.NextScanReceiver
import com.lorrilin.defsquid.utils.PrefsHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val appInstallReceiver = AppInstallReceiver()
    private val nextScanReceiver = NextScanReceiver()
    private lateinit var channel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            if (call.method == "saveSetting") {
                // The !! throws when Dart leaves out the key or the value, so nothing is saved for
                // a null value.
                PrefsHelper.save(this, call.argument<String>("key")!!, call.argument<Any>("value")!!)
                result.success(true)
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // In code, as Android hands package broadcasts to no manifest receiver
        val packageFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL)
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package intents carry a package: URI, and a filter with no data scheme matches no intent
        // that has data.
        packageFilter.addDataScheme("package")
        registerReceiver(appInstallReceiver, packageFilter)
        registerReceiver(nextScanReceiver, IntentFilter("com.lorrilin.defsquid.NEXT_SCAN_ACTION"), RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(appInstallReceiver)
        unregisterReceiver(nextScanReceiver)
        instance = null
        super.onDestroy()
    }

    /** Tells the Dart UI that a scan service changed state. */
    fun notifyServiceUpdate() = channel.invokeMethod("serviceUpdate", null)

    companion object {
        const val CHANNEL = "com.lorrilin.defsquid/main"
        var instance: MainActivity? = null
    }
}
