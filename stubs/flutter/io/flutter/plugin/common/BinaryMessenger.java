/*
 * Stand-in for the Flutter engine's binary messenger: it keeps each channel name's handler. The
 * Dart side (the start example, the tests) sends method calls to a channel name and gets the reply,
 * and listens to or cancels an event channel. Calls arrive on the thread that sends them, which is
 * the main thread, as in Flutter.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String name, Object handler) {
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    /** Sends a method call; a channel with no handler answers not implemented. */
    public Reply invokeMethod(String name, String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        Object handler = handlers.get(name);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        } else {
            reply.notImplemented();
        }
        return reply;
    }

    public void listen(String name, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(name)).onListen(null, events);
    }

    public void cancel(String name) {
        ((EventChannel.StreamHandler) handlers.get(name)).onCancel(null);
    }

    /** The handler answers once, and the answer is handed back to the Dart side's caller. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            value = details;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) {
                return "no reply";
            }
            if (notImplemented) {
                return "not implemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }
}
