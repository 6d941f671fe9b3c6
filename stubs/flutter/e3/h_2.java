/*
 * Stand-in for the Flutter embedding's stream handler: an event channel calls p(events) when the
 * Dart side starts listening and onCancel() when it stops.
 */
package e3;

public interface h_2 {
    void p(g_2 events);

    void onCancel();
}
