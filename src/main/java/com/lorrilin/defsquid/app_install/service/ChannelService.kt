/*
 * Base for scan services that each run Dart code in a background engine of their own.
 * startWithCallback reads a callback handle from DefSquidPref under the given key and starts a new
 * engine on it. It then opens the scan channel there and routes that channel's calls to the
 * subclass's onMethodCall. It also takes the queued app from the intent's QUEUE_APP_KEY extra.
 * engine is lateinit, so it must not be read before that call.
 */
package com.lorrilin.defsquid.app_install.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.lorrilin.defsquid.data.model.AppInfo
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation

/** Runs the Dart callback that the UI saved under a key and answers it on one channel. */
abstract class ChannelService : Service(), MethodChannel.MethodCallHandler {
    val handler = Handler(Looper.getMainLooper())
    lateinit var engine: FlutterEngine
    var channel: MethodChannel? = null
    var appInfo: AppInfo? = null

    fun startWithCallback(callbackKey: String, intent: Intent?) {
        instance = this
        // A null intent or a missing extra leaves appInfo null.
        appInfo = intent?.extras?.get("QUEUE_APP_KEY") as AppInfo?
        val handle = getSharedPreferences("DefSquidPref", Context.MODE_PRIVATE).getLong(callbackKey, 0)
        engine = FlutterEngine(this)
        val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
        val callback = FlutterCallbackInformation.lookupCallbackInformation(handle)
        engine.dartExecutor.executeDartCallback(DartExecutor.DartCallback(assets, bundlePath, callback))
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // instance can still point to this service afterwards, so a reader then sees a null
        // channel.
        channel = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "com.lorrilin.defsquid/scan"

        /** The scan service started last; before any scan, one that never ran, whose channel is null. */
        var instance: ChannelService = object : ChannelService() {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()
        }
    }
}
