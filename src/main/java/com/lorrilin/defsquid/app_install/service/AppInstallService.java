/*
 * Runs an install step over a Flutter method channel: on start it passes its callback key and
 * intent to startWithCallback, then answers Dart calls. A "ready" call is acknowledged and
 * answered by invoking "continue" with the app name, APK path and package name, then the main
 * activity is told to refresh. A "finished" call detaches the handler, destroys the engine,
 * notifies the activity, broadcasts the next-scan action and stops the service.
 */
package com.lorrilin.defsquid.app_install.service;

import android.content.Intent;

import com.lorrilin.defsquid.MainActivity;
import com.lorrilin.defsquid.data.model.AppInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class AppInstallService extends ChannelService {
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startWithCallback("installCallBackID", intent);
        // START_STICKY asks Android to recreate the service after it is killed, in which case
        // onStartCommand may be called with a null intent.
        return START_STICKY;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        final String method = call.method;
        if (method != null) {
            switch (method) {
                case "ready":
                    // The work is posted rather than run inline, so the reply and the continue
                    // call run on the handler's thread after onMethodCall has returned.
                    getHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            result.success(true);
                            MethodChannel channel = AppInstallService.this.getChannel();
                            Map<String, String> params = new HashMap<>();
                            String value;
                            AppInfo appInfo = AppInstallService.this.getAppInfo();
                            // Each field falls back to an empty string, so Dart always receives
                            // all three keys with string values, even when getAppInfo returns
                            // null.
                            params.put("appName", appInfo != null && (value = appInfo.getAppName()) != null ? value : "");
                            params.put("apkPath", appInfo != null && (value = appInfo.getApkPath()) != null ? value : "");
                            params.put("pName", appInfo != null && (value = appInfo.getPackageName()) != null ? value : "");
                            channel.invokeMethod("continue", params);
                            MainActivity activity = MainActivity.Companion.getInstance();
                            if (activity != null) {
                                activity.notifyServiceUpdate();
                            }
                        }
                    });
                    return;
                case "finished":
                    getHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            result.success(true);
                            // Clearing the handler first means later calls on this channel no
                            // longer reach onMethodCall during teardown.
                            AppInstallService.this.getChannel().setMethodCallHandler(null);
                            AppInstallService.this.getEngine().destroy();
                            MainActivity activity = MainActivity.Companion.getInstance();
                            if (activity != null) {
                                activity.notifyServiceUpdate();
                            }
                            Intent nextScanIntent = new Intent();
                            nextScanIntent.setAction("com.lorrilin.defsquid.NEXT_SCAN_ACTION");
                            // The next-scan broadcast goes out only after the engine is gone and
                            // the activity is notified, and then stopSelf ends the service.
                            AppInstallService.this.sendBroadcast(nextScanIntent);
                            AppInstallService.this.stopSelf();
                        }
                    });
                    return;
            }
        }
        // Reached for a null method name or any name other than ready and finished.
        result.notImplemented();
    }
}
