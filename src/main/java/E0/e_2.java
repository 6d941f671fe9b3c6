package E0;

import com.lanviren.app.MainActivity;

import d3.g_2;

import kotlin.jvm.functions.Function0;

/**
 * Runs a save task on the activity's executor and sends the map it returns as the call's success
 * reply, on the main thread.
 */
public final class e_2 implements Runnable {
    public final Function0 task;
    public final MainActivity activity;
    public final g_2 result;

    /** kind tells the compiled lambdas apart; PlatformCallHandler passes 3, this one, for each save. */
    public e_2(Function0 task, MainActivity activity, g_2 result, int kind) {
        this.task = task;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        Object reply = task.invoke();
        activity.runOnUiThread(() -> result.c(reply));
    }
}
