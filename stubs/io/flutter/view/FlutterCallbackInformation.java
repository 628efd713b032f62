// Stand-in for Flutter's engine, which no registry serves.
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;

public final class FlutterCallbackInformation {
    /** The callbacks that Dart registered, by handle: a test puts them. */
    public static final Map<Long, FlutterCallbackInformation> registered = new HashMap<>();

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return registered.get(handle);
    }
}
