/*
 * Stand-in for the Flutter embedding's method call (the Flutter engine is a host program that no
 * reachable registry serves): the method's name and the arguments the Dart side sent with it.
 */
package e3;

import java.util.Map;

public final class m_2 {
    /** The method's name. */
    public final String a;
    private final Map<String, ?> arguments;

    public m_2(String method, Map<String, ?> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the call has none. */
    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
