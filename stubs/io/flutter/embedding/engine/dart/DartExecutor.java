// Stand-in for Flutter's engine, which no registry serves.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor extends BinaryMessenger {
    public DartCallback dartCallback;

    /**
     * Only stores the callback; Flutter's runs it from the given assets and bundle.
     */
    public void executeDartCallback(DartCallback dartCallback) {
        this.dartCallback = dartCallback;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public static class DartCallback {
        public final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager assets, String pathToBundle, FlutterCallbackInformation callbackInformation) {
            this.callbackInformation = callbackInformation;
        }
    }
}
