package app.platform;

import com.lanviren.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

/**
 * Runs a save task on the activity's executor and sends the map it returns as the call's success
 * reply, on the main thread.
 */
public final class SaveTaskRunner implements Runnable {
    public final Function0 task;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public SaveTaskRunner(Function0 task, MainActivity activity, MethodChannel.Result result) {
        this.task = task;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        Object reply = task.invoke();
        activity.runOnUiThread(() -> result.success(reply));
    }
}
