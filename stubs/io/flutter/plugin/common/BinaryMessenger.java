// Stand-in for Flutter's engine, which no registry serves.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** Each channel's handler, by name: a test hands Dart's calls to it. */
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** What the Android side sent to Dart, in order. */
    public final List<MethodCall> sent = new ArrayList<>();
}
