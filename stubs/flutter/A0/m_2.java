/*
 * Stand-in for the Flutter engine's binary messenger: it keeps each channel name's handler. The
 * Dart side (the start example, the tests) sends method calls to a channel name and gets the reply,
 * and listens to or cancels an event channel. Calls arrive on the thread that sends them, which is
 * the main thread, as in Flutter.
 */
package A0;

import d3.g_2;
import e3.h_2;
import e3.n_2;

import java.util.HashMap;
import java.util.Map;

public final class m_2 {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String name, Object handler) {
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    /** Sends a method call; a channel with no handler answers not implemented. */
    public g_2 invokeMethod(String name, String method, Map<String, ?> arguments) {
        g_2 reply = new g_2();
        Object handler = handlers.get(name);
        if (handler instanceof n_2) {
            ((n_2) handler).onMethodCall(new e3.m_2(method, arguments), reply);
        } else {
            reply.a();
        }
        return reply;
    }

    public void listen(String name, e3.g_2 events) {
        ((h_2) handlers.get(name)).p(events);
    }

    public void cancel(String name) {
        ((h_2) handlers.get(name)).onCancel();
    }
}
