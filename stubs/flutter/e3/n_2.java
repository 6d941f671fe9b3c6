/*
 * Stand-in for the Flutter embedding's method call handler: what a method channel hands each call
 * from the Dart side to.
 */
package e3;

public interface n_2 {
    void onMethodCall(m_2 call, o_2 result);
}
