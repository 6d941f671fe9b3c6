package tasks;

/**
 * A pending callback that ChannelHelper may hold; MainActivity.onDestroy cancels it with a null
 * cause.
 */
public interface ResultCallback {
    void cancel(Object cause);
}
