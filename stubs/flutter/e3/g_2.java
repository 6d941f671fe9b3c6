/*
 * Stand-in for the Flutter embedding's event sink: each event sent through it reaches the Dart
 * side's listener.
 */
package e3;

public interface g_2 {
    void success(Object event);
}
