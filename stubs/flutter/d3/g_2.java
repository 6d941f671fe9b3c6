/*
 * Stand-in for the Flutter embedding's method reply: the handler answers once, with success (c),
 * an error (b) or not implemented (a), and the answer is handed back to the Dart side's caller.
 */
package d3;

import e3.o_2;

public final class g_2 implements o_2 {
    public volatile boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public void c(Object result) {
        value = result;
        done = true;
    }

    public void b(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        value = details;
        done = true;
    }

    public void a() {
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
