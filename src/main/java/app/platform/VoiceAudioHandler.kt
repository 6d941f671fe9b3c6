package app.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.lanviren.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class VoiceAudioHandler(
    context: MainActivity,
    messenger: BinaryMessenger
) : EventChannel.StreamHandler {
    /**
     * Taken from the application context; every mode and routing change below goes through this
     * one manager.
     */
    private val audioManager = context.applicationContext.getSystemService(
        Context.AUDIO_SERVICE
    ) as AudioManager
    @JvmField
    val channel = EventChannel(
        messenger,
        "lanviren/voice_audio"
    )
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * PCM frames waiting for the playback thread, capped at 250 entries; startCapture and
     * stopCapture both clear it so leftover frames are never played into a new session.
     */
    @JvmField
    val audioQueue = ArrayBlockingQueue<ByteArray>(250)
    @JvmField
    val lock = Any()

    /**
     * The volatile fields are read by the capture and playback threads while the synchronized
     * start and stop methods write them.
     */
    @Volatile
    @JvmField
    var sink: EventChannel.EventSink? = null
    @Volatile
    @JvmField
    var running = false
    /** While set, captured frames are not sent to the Dart side. */
    @Volatile
    @JvmField
    var muted = false
    @Volatile
    private var paused = false
    private var recorder: AudioRecord? = null
    @JvmField
    var player: AudioTrack? = null
    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null
    /**
     * startCapture records these before it switches the audio mode, and restoreAudioRouting puts
     * them back; communicationActive makes that restore run once per start.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeakerphone = false
    private var communicationDevice: AudioDeviceInfo? = null
    private var communicationActive = false

    init {
        channel.setStreamHandler(this)
    }

    /**
     * Does nothing unless startCapture changed the mode. On Android S and later, the earlier
     * communication device is put back only if it is still in the available list; otherwise the
     * choice is cleared. runCatching keeps a routing failure from skipping the mode restore and
     * the flag reset at the end.
     */
    fun restoreAudioRouting() {
        if (!communicationActive) {
            return
        }
        val am = audioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                val original = communicationDevice
                if (original != null &&
                    am.availableCommunicationDevices.any { it.id == original.id }
                ) {
                    am.setCommunicationDevice(original)
                } else {
                    am.clearCommunicationDevice()
                }
            }
            communicationDevice = null
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = savedSpeakerphone
        }
        am.mode = savedAudioMode
        communicationActive = false
    }

    /**
     * On S and later, a chosen device is applied with setCommunicationDevice, which returns false
     * on failure. If there is no match, the call fails or it throws, the deprecated speakerphone
     * flag is set instead. Example: preferExternal is true and only the earpiece and speaker are
     * available, so the speaker is chosen.
     */
    fun routeCommunicationDevice(preferExternal: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val routed = runCatching {
                val devices = audioManager.availableCommunicationDevices
                // Bluetooth first, then the built-in speaker; the earpiece otherwise.
                val target = if (preferExternal) {
                    devices.firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
                    } ?: devices.firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    }
                } else {
                    devices.firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    }
                }
                target?.let { audioManager.setCommunicationDevice(it) } ?: false
            }.getOrDefault(false)
            if (!routed) {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = preferExternal
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = preferExternal
        }
    }

    /**
     * Synchronized with stopCapture. A second call while running returns the current status
     * without rebuilding anything.
     */
    @Synchronized
    fun startCapture(): Map<String, Any?> {
        if (running) {
            return getStatus()
        }
        // The mode, speaker flag and device must be saved before the mode is changed, because
        // restoreAudioRouting can only return to what was saved here.
        savedAudioMode = audioManager.mode
        @Suppress("DEPRECATION")
        savedSpeakerphone = audioManager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDevice = runCatching {
                audioManager.communicationDevice
            }.getOrDefault(null)
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Set straight after the mode change so that the failure paths below, which call
        // restoreAudioRouting, undo it.
        communicationActive = true
        routeCommunicationDevice(preferExternal = true)
        val recordMinimum = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val trackMinimum = AudioTrack.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // At 16000 samples per second, mono and 2 bytes per sample, audio runs at 32000 bytes per
        // second, so the 6400-byte floor holds 200 ms. The platform minimum is used when it is
        // larger.
        val recordBuffer = maxOf(
            recordMinimum,
            6400
        )
        val trackBuffer = maxOf(
            trackMinimum,
            6400
        )

        val createdRecorder = AudioRecord.Builder()
            .setAudioSource(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()
            )
            .setBufferSizeInBytes(recordBuffer)
            .build()
        recorder = createdRecorder
        val createdPlayer = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(trackBuffer)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        player = createdPlayer
        // If either object failed to initialize, both are released and their fields nulled, and
        // routing is restored before the throw. Nothing is left for stopCapture to undo.
        if (createdRecorder.state != AudioRecord.STATE_INITIALIZED) {
            createdRecorder.release()
            createdPlayer.release()
            recorder = null
            player = null
            restoreAudioRouting()
            throw IllegalStateException("microphone initialization failed")
        }
        if (createdPlayer.state != AudioTrack.STATE_INITIALIZED) {
            createdRecorder.release()
            createdPlayer.release()
            recorder = null
            player = null
            restoreAudioRouting()
            throw IllegalStateException("voice playback initialization failed")
        }

        // All three effects attach to the recorder's session. Each one is optional: if it is
        // unavailable, create returns null or create throws, the field stays null and getStatus
        // reports false.
        val sessionId = createdRecorder.audioSessionId
        echoCanceler = if (AcousticEchoCanceler.isAvailable()) {
            runCatching {
                AcousticEchoCanceler.create(sessionId)?.also {
                    it.enabled = true
                }
            }.getOrNull()
        } else {
            null
        }
        noiseSuppressor = if (NoiseSuppressor.isAvailable()) {
            runCatching {
                NoiseSuppressor.create(sessionId)?.also {
                    it.enabled = true
                }
            }.getOrNull()
        } else {
            null
        }
        gainControl = if (AutomaticGainControl.isAvailable()) {
            runCatching {
                AutomaticGainControl.create(sessionId)?.also {
                    it.enabled = true
                }
            }.getOrNull()
        } else {
            null
        }

        // The queue is cleared and running is set before the threads start, because both loops
        // exit at once if running is false.
        paused = false
        audioQueue.clear()
        running = true
        createdPlayer.play()
        createdRecorder.startRecording()
        captureThread = thread(name = "LanvirenVoiceCapture") {
            capture(createdRecorder)
        }
        playbackThread = thread(name = "LanvirenVoicePlayback") {
            playback(createdPlayer)
        }
        return getStatus()
    }

    /**
     * Each read takes 640 bytes, which is 320 16-bit samples or 20 ms at 16 kHz. The loop ends
     * when running goes false or read returns zero or a negative error code. Unless muted, a copy
     * of each frame read goes to the Dart side's listener, on the main thread.
     */
    private fun capture(source: AudioRecord) {
        val frame = ByteArray(640)
        while (running) {
            val read = source.read(frame, 0, frame.size)
            if (read <= 0) {
                break
            }
            if (!muted && sink != null) {
                val chunk = frame.copyOf(read)
                mainHandler.post { sink?.success(chunk) }
            }
        }
    }

    /**
     * The 100 ms poll timeout makes the loop recheck running at least that often; a timeout gives
     * null and the loop goes round again. An interrupt from stopCapture ends the loop at once.
     */
    private fun playback(sink: AudioTrack) {
        while (running) {
            val frame = try {
                audioQueue.poll(100, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                break
            } ?: continue
            sink.write(frame, 0, frame.size)
        }
    }

    /**
     * Sample rates are fixed at 16000. An effect flag is true only when that effect was created
     * and is still enabled.
     */
    fun getStatus(): Map<String, Any?> {
        return mapOf(
            "running" to running,
            "inputSampleRate" to 16000,
            "outputSampleRate" to 16000,
            "aecEnabled" to (echoCanceler?.enabled == true),
            "noiseSuppressorEnabled" to (noiseSuppressor?.enabled == true),
            "autoGainControlEnabled" to (gainControl?.enabled == true)
        )
    }

    @Synchronized
    fun stopCapture() {
        // Returns early only when there is nothing to undo, so this is also safe to call after a
        // partial or failed start.
        if (!running && recorder == null && player == null && !communicationActive) {
            return
        }
        running = false
        paused = false
        audioQueue.clear()
        // The fields are nulled before teardown. The recorder is stopped before the joins so that
        // a blocking read can return and the capture loop can exit.
        val currentRecorder = recorder
        val currentPlayer = player
        recorder = null
        player = null
        runCatching { currentRecorder?.stop() }
        captureThread?.interrupt()
        playbackThread?.interrupt()
        // Each join waits at most 500 ms, so stop cannot hang on a stuck worker.
        captureThread?.join(500)
        playbackThread?.join(500)
        captureThread = null
        playbackThread = null
        // The effects are released before the recorder whose session they are attached to.
        echoCanceler?.release()
        noiseSuppressor?.release()
        gainControl?.release()
        echoCanceler = null
        noiseSuppressor = null
        gainControl = null
        // Pause and flush drop any buffered output before release; runCatching ignores the
        // exceptions these calls can throw for a track in the wrong state.
        runCatching { currentPlayer?.pause() }
        runCatching { currentPlayer?.flush() }
        currentRecorder?.release()
        currentPlayer?.release()
        // Routing is restored last, after all audio objects are released.
        restoreAudioRouting()
    }

    /** Called by MainActivity.onDestroy: stops capture and playback and restores the routing. */
    fun dispose() {
        stopCapture()
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /**
     * Keeps the latest events object, replacing any earlier one; onCancel drops the reference.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }
}
