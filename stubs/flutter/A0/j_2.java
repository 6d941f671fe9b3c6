/*
 * Stand-in for a Flutter channel: a name on the engine's messenger. Its setter registers a method
 * call handler (e3.n_2) or a stream handler (e3.h_2) under that name; null removes it.
 */
package A0;

public final class j_2 {
    private final m_2 messenger;
    private final String name;

    public j_2(m_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Object handler) {
        messenger.setHandler(name, handler);
    }
}
