/*
 * Runs the uninstall step over a Flutter method channel, using the same start, ready and finished
 * sequence as the install service. On "ready" it acknowledges the call and invokes "continue" with
 * only the package name as a bare value, or null when no app info is held, then notifies the main
 * activity. On "finished" it detaches the handler, destroys the engine, notifies the activity,
 * broadcasts the next-scan action and stops itself before replying success.
 */
package com.lorrilin.defsquid.app_install.service;

import android.content.Intent;

import com.lorrilin.defsquid.MainActivity;
import com.lorrilin.defsquid.data.model.AppInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class AppUninstallService extends ChannelService {
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startWithCallback("uninstallCallbackID", intent);
        return START_STICKY;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        final String method = call.method;
        if (method != null) {
            switch (method) {
                case "ready":
                    getHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            result.success(true);
                            MethodChannel channel = AppUninstallService.this.getChannel();
                            AppInfo appInfo = AppUninstallService.this.getAppInfo();
                            // The argument is a single string rather than a map and may be null,
                            // so the Dart side must accept both.
                            channel.invokeMethod("continue", appInfo != null ? appInfo.getPackageName() : null);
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
                            AppUninstallService.this.getChannel().setMethodCallHandler(null);
                            AppUninstallService.this.getEngine().destroy();
                            MainActivity activity = MainActivity.Companion.getInstance();
                            if (activity != null) {
                                activity.notifyServiceUpdate();
                            }
                            Intent nextScanIntent = new Intent();
                            nextScanIntent.setAction("com.lorrilin.defsquid.NEXT_SCAN_ACTION");
                            AppUninstallService.this.sendBroadcast(nextScanIntent);
                            AppUninstallService.this.stopSelf();
                            // Here the reply is sent last, after the engine is destroyed and
                            // stopSelf is called, while the install service replies before its
                            // teardown.
                            result.success(true);
                        }
                    });
                    return;
            }
        }
        // Null or unrecognised method names fall through to here.
        result.notImplemented();
    }
}
