// Stand-in for Flutter's engine, which no registry serves.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /**
     * Only records the call; Flutter's sends it to Dart.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sent.add(new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Lacks the error method that Flutter's Result has.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
