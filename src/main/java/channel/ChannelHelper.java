package channel;

import app.platform.PlatformCallHandler;
import app.platform.VoiceAudioHandler;

import com.lanviren.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import tasks.ResultCallback;

/**
 * Joins the app to the Flutter engine: the file methods on "lanviren/files", the voice-call
 * methods on "lanviren/voice", and the captured audio on "lanviren/voice_audio", which
 * VoiceAudioHandler registers itself.
 */
public final class ChannelHelper {
    /** Cancelled and cleared by MainActivity.onDestroy. */
    public ResultCallback callback;

    public ChannelHelper(MainActivity activity) {
        new MethodChannel(activity.messenger, "lanviren/files").setMethodCallHandler(new PlatformCallHandler(activity, 0));
        new MethodChannel(activity.messenger, "lanviren/voice").setMethodCallHandler(new PlatformCallHandler(activity, 1));
        activity.voiceAudioHandler = new VoiceAudioHandler(activity, activity.messenger);
    }
}
