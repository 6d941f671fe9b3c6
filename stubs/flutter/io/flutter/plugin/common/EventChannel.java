/*
 * Stand-in for the Flutter embedding's event channel: a name on the engine's messenger. Its stream
 * handler is told when the Dart side starts listening (onListen) and when it stops (onCancel); a
 * null handler removes it.
 */
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Each event sent through it reaches the Dart side's listener. */
    public interface EventSink {
        void success(Object event);
    }
}
