/*
 * Drives the voice channel and the captured-audio stream under Robolectric. A shadowed microphone
 * hands out frames queued by the test, and a shadowed speaker collects every byte played. The
 * tests check the call service intents and notification, audio start and stop with audio routing,
 * muting of captured frames, validation of playback chunks, the bounded playback queue, device
 * routing, and the cleanup done on destroy.
 */
package com.lanviren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import app.platform.VoiceAudioHandler;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceChannelTest {
    /** What the microphone hears: each read takes one frame, waiting for it. */
    private final LinkedBlockingQueue<byte[]> microphone = new LinkedBlockingQueue<>();
    /**
     * Written from the audio playback thread and read from the test thread, so both sides lock on
     * the stream itself.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.writeBytes(data);
        }
    };

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AudioManager audioManager;

    @Before
    public void launch() {
        // The read blocks on take, so the capture thread waits until hear supplies a frame. An
        // interrupt returns zero bytes, which lets the capture thread end when audio stops.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    byte[] frame = microphone.take();
                    System.arraycopy(frame, 0, buffer, offset, frame.length);
                    return frame.length;
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        audioManager = activity.getSystemService(AudioManager.class);
    }

    @After
    public void close() {
        // One test destroys the activity itself, and destroying twice would fail.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // The listener and the play failure switch are static shadow state, so they are reset to
        // keep later tests unaffected.
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    private BinaryMessenger.Reply voice(String method, Object... keysAndValues) {
        return DartSide.call(activity, "lanviren/voice", method, keysAndValues);
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    @Test
    public void startAndStopDriveTheCallService() {
        // start launches the foreground service with the START action and the session name, and
        // stop later stops that same service class.
        voice("start", "sessionName", "Team chat");
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("com.lanviren.app.voice.START", intent.getAction());

        // The service is started by hand with the intent the activity sent, so its notification
        // can be inspected.
        VoiceCallForegroundService service = Robolectric.buildService(VoiceCallForegroundService.class, intent)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Team chat", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        voice("stop");
        assertEquals(VoiceCallForegroundService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startAudioRepliesItsStatusAndStopAudioRestoresRouting() {
        // Both rates are expected to be 16000, with none of the three audio effects enabled.
        Map<String, Object> status = Map.of("running", true, "inputSampleRate", 16000,
                "outputSampleRate", 16000, "aecEnabled", false, "noiseSuppressorEnabled", false,
                "autoGainControlEnabled", false);
        assertEquals(status, voice("startAudio").value);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // A second startAudio while audio is running replies the same status.
        assertEquals(status, voice("startAudio").value);

        voice("stopAudio");
        // stopAudio puts the audio mode back to normal and clears running.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(activity.voiceAudioHandler.running);
    }

    @Test
    public void startAudioFailureRepliesAnErrorAndRestoresRouting() {
        // Makes AudioTrack.play throw, so startAudio fails partway. The reply is the error code,
        // and routing must still go back to normal.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);

        BinaryMessenger.Reply reply = voice("startAudio");

        assertEquals("voice_audio_start_failed", reply.errorCode);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(activity.voiceAudioHandler.running);
    }

    /** The microphone hears a frame; the capture thread reads it and sends what it sends. */
    private void hear(byte[] frame) throws InterruptedException {
        microphone.add(frame);
        // The queue being empty only shows that the capture thread took the frame. The short sleep
        // lets it post the event, and idling the main looper delivers it to the listener.
        DartSide.waitFor(microphone::isEmpty);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void capturedFramesReachTheListenerUnlessMuted() throws Exception {
        List<byte[]> events = new CopyOnWriteArrayList<>();
        activity.messenger.listen("lanviren/voice_audio", event -> events.add((byte[]) event));
        voice("startAudio");
        // 640 bytes with a marker in the first byte, so the event can be compared byte for byte
        // with the frame.
        byte[] frame = new byte[640];
        frame[0] = 7;

        hear(frame);
        assertEquals(1, events.size());
        assertArrayEquals(frame, events.get(0));
        voice("setMuted", "muted", true);
        hear(frame);
        // While muted, a captured frame is dropped instead of sent.
        assertEquals(1, events.size());
        voice("setMuted", "muted", false);
        hear(frame);
        assertEquals(2, events.size());
        activity.messenger.cancel("lanviren/voice_audio");
        // After the listener cancels, frames are no longer delivered.
        hear(frame);
        assertEquals(2, events.size());
    }

    @Test
    public void playAudioPlaysValidChunksWhileRunning() {
        // Before startAudio, playback is refused with false.
        assertEquals(false, voice("playAudio", "pcm", new byte[] {1, 2}).value);
        voice("startAudio");

        assertEquals(true, voice("playAudio", "pcm", new byte[] {1, 2, 3, 4}).value);
        // Playback is written on another thread, so the test waits until all four bytes reach the
        // speaker.
        DartSide.waitFor(() -> played().length == 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, played());

        assertEquals(false, voice("playAudio", "pcm", new byte[0]).value);
        assertEquals(false, voice("playAudio", "pcm", new byte[] {1, 2, 3}).value);
        // Empty chunks, chunks of odd length and chunks over 32000 bytes are refused (32002 is
        // even but too long); exactly 32000 is accepted.
        assertEquals(false, voice("playAudio", "pcm", new byte[32002]).value);
        assertEquals(true, voice("playAudio", "pcm", new byte[32000]).value);
    }

    @Test
    public void playAudioDropsTheOldestChunkWhenFullAndFlushEmptiesTheQueue() {
        // Running with no playback thread, so the queue only fills.
        VoiceAudioHandler handler = activity.voiceAudioHandler;
        // Setting running by hand accepts chunks without starting a playback thread, so nothing
        // drains the queue.
        handler.running = true;
        for (int i = 0; i <= 250; i++) {
            assertEquals(true, voice("playAudio", "pcm", new byte[] {(byte) i, 0}).value);
        }
        // Chunks 0 to 250 make 251 pushes into a queue that holds 250. The oldest chunk, 0, is
        // dropped, so the head is chunk 1.
        assertEquals(250, handler.audioQueue.size());
        assertEquals(1, handler.audioQueue.peek()[0]);

        voice("flushPlayback");
        assertTrue(handler.audioQueue.isEmpty());
        handler.running = false;
    }

    @Test
    public void setSpeakerOnRoutesToBluetoothOrTheSpeakerElseTheEarpiece() {
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // Routing prefers the Bluetooth SCO headset when speaker is on. With speaker off it falls
        // back to the earpiece, and with no headset available it uses the built-in speaker.
        shadowOf(audioManager).setAvailableCommunicationDevices(List.of(earpiece, speaker, headset));

        voice("setSpeakerOn", "enabled", true);
        assertEquals(headset, audioManager.getCommunicationDevice());
        voice("setSpeakerOn", "enabled", false);
        assertEquals(earpiece, audioManager.getCommunicationDevice());

        shadowOf(audioManager).setAvailableCommunicationDevices(List.of(earpiece, speaker));
        voice("setSpeakerOn", "enabled", true);
        assertEquals(speaker, audioManager.getCommunicationDevice());
    }

    @Test
    public void unknownVoiceMethodIsNotImplemented() {
        assertTrue(voice("hangUpEveryone").notImplemented);
    }

    @Test
    public void destroyCancelsTheCallbackDisposesAudioAndStopsTheExecutor() {
        // A sentinel value, so the null asserted below proves that cancel was called with a null
        // cause.
        Object[] cancelled = {"not cancelled"};
        activity.channelHelper.callback = cause -> cancelled[0] = cause;
        voice("startAudio");
        VoiceAudioHandler handler = activity.voiceAudioHandler;

        controller.destroy();

        assertNull(cancelled[0]);
        assertFalse(handler.running);
        assertNull(handler.sink);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        // Destroy stops audio, clears the sink and the handler reference, restores normal mode and
        // shuts the executor down.
        assertTrue(activity.executor.isShutdown());
        assertNull(activity.voiceAudioHandler);
    }
}
