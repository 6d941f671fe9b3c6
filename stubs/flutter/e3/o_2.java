/*
 * Stand-in for the Flutter embedding's reply type: the handlers cast it to d3.g_2 to answer.
 */
package e3;

public interface o_2 {
}
