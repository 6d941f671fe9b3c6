/*
 * Answers Flutter method-channel calls for one of two method sets, chosen by the handlerType given
 * at construction. File and gallery calls read their arguments with empty-string or false
 * defaults. They answer existence and open checks inline, and queue save work on the activity's
 * executor as a task paired with the pending result. Voice calls act on the activity's
 * voiceAudioHandler, which may be null, and on the foreground call service. Each handled method
 * returns straight away, so unmatched names reach notImplemented once.
 */
package app.platform;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;

import com.lanviren.app.MainActivity;
import com.lanviren.app.VoiceCallForegroundService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
import java.util.Arrays;

/**
 * handlerType 0 serves the file and gallery methods; every other value serves the voice-call
 * methods. A null or unmatched method name falls through to result.notImplemented().
 */
public final class PlatformCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Read on every call; its only use is to pick which method set is served.
     */
    public final int handlerType;
    /**
     * The activity supplies the content resolver, the download and gallery helpers, the executor
     * and the voice audio handler.
     */
    public final MainActivity activity;

    public PlatformCallHandler(MainActivity mainActivity, int handlerType) {
        this.handlerType = handlerType;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.handlerType) {
            case 0: {
                final MainActivity mainActivity = this.activity;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "contentUriExists": {
                            String uriText = call.argument("uri");
                            if (uriText == null) {
                                uriText = "";
                            }
                            Boolean exists = Boolean.FALSE;
                            if (uriText.startsWith("content://")) {
                                Object outcome;
                                try {
                                    // Opening a read descriptor serves as the existence test. The
                                    // descriptor is closed at once because only the outcome of the
                                    // open matters.
                                    Closeable closeable = mainActivity.getApplicationContext().getContentResolver()
                                            .openAssetFileDescriptor(Uri.parse(uriText), "r");
                                    boolean opened = true;
                                    if (closeable != null) {
                                        closeable.close();
                                    } else {
                                        // A provider that returns null instead of throwing also
                                        // counts as missing.
                                        opened = false;
                                    }
                                    outcome = opened;
                                } catch (Throwable th) {
                                    outcome = ResultKt.createFailure(th);
                                }
                                // Anything thrown is turned into an outcome by createFailure. A Failure
                                // outcome keeps the default false, so this call never replies with
                                // an error.
                                exists = (Boolean) (outcome instanceof Result.Failure ? exists : outcome);
                            }
                            result.success(exists);
                            return;
                        }
                        case "downloadFileExists": {
                            String fileNameArg = call.argument("fileName");
                            String fileName = fileNameArg == null ? "" : fileNameArg;
                            String sessionIdArg = call.argument("sessionId");
                            String sessionId = sessionIdArg == null ? "" : sessionIdArg;
                            String sessionNameArg = call.argument("sessionName");
                            String sessionName = sessionNameArg == null ? "" : sessionNameArg;
                            // The file name and folder go through the same sanitizing and
                            // folder-naming helpers as a download save. For example, missing
                            // session arguments become empty strings before the folder name is
                            // built.
                            String safeName = MainActivity.sanitizeFileName(fileName);
                            String folderName = MainActivity.makeConversationFileName(sessionName, sessionId);
                            Boolean exists = Boolean.FALSE;
                            // When the sanitized name is blank, no lookup is made and the
                            // answer is false.
                            if (!StringsKt.isBlank(safeName)) {
                                Object outcome;
                                try {
                                    // A failing lookup is reported as false, not as a channel
                                    // error.
                                    outcome = mainActivity.isDownloadExists(safeName, folderName);
                                } catch (Throwable th) {
                                    outcome = ResultKt.createFailure(th);
                                }
                                exists = (Boolean) (outcome instanceof Result.Failure ? exists : outcome);
                            }
                            result.success(exists);
                            return;
                        }
                        case "openContentUri": {
                            String uriText = call.argument("uri");
                            if (uriText == null) {
                                uriText = "";
                            }
                            String mimeTypeArg = call.argument("mimeType");
                            // Used only when the resolver gives no usable type.
                            String fallbackType = mimeTypeArg == null ? "" : mimeTypeArg;
                            Boolean opened = Boolean.FALSE;
                            if (uriText.startsWith("content://")) {
                                Object outcome;
                                try {
                                    Uri uri = Uri.parse(uriText);
                                    String type = mainActivity.getApplicationContext().getContentResolver().getType(uri);
                                    // The type comes from the resolver first, then from the
                                    // caller's mimeType, then application/octet-stream. A value
                                    // that is blank is skipped at each step.
                                    if (type != null && StringsKt.isBlank(type)) {
                                        type = null;
                                    }
                                    // Example: a resolver type of image/png wins over any
                                    // mimeType. A null resolver type with an empty mimeType gives
                                    // application/octet-stream.
                                    if (type == null) {
                                        type = StringsKt.isBlank(fallbackType) ? "application/octet-stream" : fallbackType;
                                    }
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(uri, type);
                                    // Without the read grant the receiving app may be unable
                                    // to read the content URI.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // If no installed app can handle the view intent,
                                    // startActivity throws. The catch turns that into a false
                                    // reply instead of an error.
                                    mainActivity.startActivity(intent);
                                    outcome = Boolean.TRUE;
                                } catch (Throwable th) {
                                    outcome = ResultKt.createFailure(th);
                                }
                                opened = (Boolean) (outcome instanceof Result.Failure ? opened : outcome);
                            }
                            result.success(opened);
                            return;
                        }
                        case "galleryMediaExists": {
                            String fileName = call.argument("fileName");
                            if (fileName == null) {
                                fileName = "";
                            }
                            String mediaType = call.argument("mediaType");
                            // mediaType defaults to image. Unlike the checks above, exceptions
                            // from isMediaExists are not caught here and leave onMethodCall.
                            result.success(mainActivity.isMediaExists(fileName, mediaType == null ? "image" : mediaType));
                            return;
                        }
                        case "saveMediaToGallery": {
                            String sourcePathArg = call.argument("sourcePath");
                            // Save arguments default to empty strings, and autoRename defaults to
                            // false. A missing mimeType stays empty here, unlike
                            // saveImageToGallery, which substitutes image/jpeg.
                            String sourcePath = sourcePathArg == null ? "" : sourcePathArg;
                            String fileNameArg = call.argument("fileName");
                            String fileName = fileNameArg == null ? "" : fileNameArg;
                            String mimeTypeArg = call.argument("mimeType");
                            String mimeType = mimeTypeArg == null ? "" : mimeTypeArg;
                            String mediaType = call.argument("mediaType");
                            if (mediaType == null) {
                                mediaType = "image";
                            }
                            Boolean autoRenameArg = call.argument("autoRename");
                            boolean autoRename = autoRenameArg != null ? autoRenameArg.booleanValue() : false;
                            final MediaSaveTask mediaSaveTask = new MediaSaveTask(mainActivity, sourcePath, fileName, mimeType, autoRename, mediaType);
                            // The save runs on the activity's executor, and this method sends no
                            // reply for it. The result object goes to SaveTaskRunner together with
                            // the task, leaving the answer to that runner.
                            mainActivity.executor.execute(new SaveTaskRunner(mediaSaveTask, mainActivity, result));
                            return;
                        }
                        case "saveFileToDownloads": {
                            String sourcePathArg = call.argument("sourcePath");
                            String sourcePath = sourcePathArg == null ? "" : sourcePathArg;
                            String fileNameArg = call.argument("fileName");
                            String fileName = fileNameArg == null ? "" : fileNameArg;
                            String mimeTypeArg = call.argument("mimeType");
                            String mimeType = mimeTypeArg == null ? "" : mimeTypeArg;
                            String sessionIdArg = call.argument("sessionId");
                            String sessionId = sessionIdArg == null ? "" : sessionIdArg;
                            String sessionNameArg = call.argument("sessionName");
                            String sessionName = sessionNameArg == null ? "" : sessionNameArg;
                            Boolean autoRenameArg = call.argument("autoRename");
                            boolean autoRename = autoRenameArg != null ? autoRenameArg.booleanValue() : false;
                            final DownloadSaveTask downloadSaveTask = new DownloadSaveTask(mainActivity, sourcePath, fileName, mimeType, sessionId, sessionName, autoRename);
                            // Same hand-off as the media save. The task's map carries success and
                            // either a path, a uri, or a failure message.
                            mainActivity.executor.execute(new SaveTaskRunner(downloadSaveTask, mainActivity, result));
                            return;
                        }
                        case "galleryImageExists": {
                            String fileName = call.argument("fileName");
                            if (fileName == null) {
                                fileName = "";
                            }
                            // Same check as galleryMediaExists, with the media type fixed to
                            // image.
                            result.success(mainActivity.isMediaExists(fileName, "image"));
                            return;
                        }
                        case "saveImageToGallery": {
                            String sourcePathArg = call.argument("sourcePath");
                            String sourcePath = sourcePathArg == null ? "" : sourcePathArg;
                            String fileNameArg = call.argument("fileName");
                            String fileName = fileNameArg == null ? "" : fileNameArg;
                            String mimeType = call.argument("mimeType");
                            // Only a null mimeType gets the JPEG default. An empty string is
                            // passed through to saveMediaFile as it is.
                            if (mimeType == null) {
                                mimeType = "image/jpeg";
                            }
                            Boolean autoRenameArg = call.argument("autoRename");
                            boolean autoRename = autoRenameArg != null ? autoRenameArg.booleanValue() : false;
                            final ImageSaveTask imageSaveTask = new ImageSaveTask(mainActivity, sourcePath, fileName, mimeType, autoRename);
                            // The reply is again left to SaveTaskRunner.
                            mainActivity.executor.execute(new SaveTaskRunner(imageSaveTask, mainActivity, result));
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            default: {
                final MainActivity mainActivity = this.activity;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "flushPlayback": {
                            // With no handler the flush is skipped, but the call still replies
                            // null.
                            VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                            if (audioHandler != null) {
                                // Chunks still waiting in the queue are dropped before the track
                                // itself is flushed.
                                audioHandler.audioQueue.clear();
                                // Holding audioHandler.lock keeps this pause, flush and play
                                // sequence from interleaving with other code that takes the same
                                // lock around the player.
                                synchronized (audioHandler.lock) {
                                    AudioTrack audioTrack = audioHandler.player;
                                    if (audioTrack != null) {
                                        try {
                                            // AudioTrack.flush() discards unplayed data only on a
                                            // paused or stopped track, so pause comes first.
                                            // play() resumes output only while the handler reports
                                            // running.
                                            audioTrack.pause();
                                            audioTrack.flush();
                                            if (audioHandler.running) {
                                                audioTrack.play();
                                            }
                                        } catch (Throwable th) {
                                        }
                                    }
                                }
                            }
                            result.success(null);
                            return;
                        }
                        case "playAudio": {
                            // A missing pcm argument becomes an empty array, which fails the
                            // length check below, so the reply is false.
                            byte[] pcm = call.argument("pcm");
                            if (pcm == null) {
                                pcm = new byte[0];
                            }
                            VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                            boolean queued = false;
                            // Only accept non-empty 16-bit PCM chunks of at most 32000 bytes while playback runs;
                            // when the queue is full the oldest chunk is dropped.
                            if (audioHandler != null && audioHandler.running && pcm.length != 0 && pcm.length <= 32000 && pcm.length % 2 == 0) {
                                // The queue gets its own copy of the bytes, so later changes to
                                // the argument array cannot alter queued audio.
                                byte[] chunk = Arrays.copyOf(pcm, pcm.length);
                                // A false return from offer() means the queue is full. Dropping
                                // the head makes room, and the retried offer decides the reply.
                                if (!audioHandler.audioQueue.offer(chunk)) {
                                    audioHandler.audioQueue.poll();
                                    queued = audioHandler.audioQueue.offer(chunk);
                                } else {
                                    queued = true;
                                }
                            }
                            // Example: during playback a 640-byte chunk replies true. A 641-byte
                            // chunk (odd length) or a 32002-byte chunk replies false, and nothing
                            // is queued.
                            result.success(queued);
                            return;
                        }
                        case "setMuted": {
                            VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                            if (audioHandler != null) {
                                // Only an explicit true mutes. False, a missing argument or a
                                // non-boolean value all unmute.
                                audioHandler.muted = Intrinsics.areEqual(call.argument("muted"), Boolean.TRUE);
                            }
                            result.success(null);
                            return;
                        }
                        case "setSpeakerOn": {
                            VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                            if (audioHandler != null) {
                                // Passes false only for an explicit false. A missing or
                                // non-boolean argument passes true.
                                audioHandler.routeCommunicationDevice(!Intrinsics.areEqual(call.argument("enabled"), Boolean.FALSE));
                            }
                            result.success(null);
                            return;
                        }
                        case "start": {
                            String sessionName = call.argument("sessionName");
                            if (sessionName == null) {
                                sessionName = "";
                            }
                            Intent intent = new Intent(mainActivity, VoiceCallForegroundService.class);
                            // The service receives this action and the session name under
                            // session_name; the name is an empty string when absent.
                            intent.setAction("com.lanviren.app.voice.START");
                            intent.putExtra("session_name", sessionName);
                            mainActivity.startForegroundService(intent);
                            result.success(null);
                            return;
                        }
                        case "startAudio": {
                            Object outcome;
                            try {
                                VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                                if (audioHandler != null) {
                                    // startCapture's return value is sent to Dart as is, so it has
                                    // to be something the channel's codec can encode.
                                    outcome = audioHandler.startCapture();
                                } else {
                                    // With no voice audio handler, the empty map is the outcome
                                    // and is sent as a success reply.
                                    outcome = MapsKt.emptyMap();
                                }
                            } catch (Throwable th) {
                                outcome = ResultKt.createFailure(th);
                            }
                            // Exactly one reply is sent: success for a normal outcome, or error
                            // for a failure.
                            if (!(outcome instanceof Result.Failure)) {
                                result.success(outcome);
                            }
                            Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                            if (failure != null) {
                                VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                                if (audioHandler != null) {
                                    // stopCapture runs before the error reply, so state left by
                                    // the failed start is torn down. The reply carries code
                                    // voice_audio_start_failed and the exception message, which
                                    // may be null.
                                    audioHandler.stopCapture();
                                }
                                result.error("voice_audio_start_failed", failure.getMessage(), null);
                            }
                            return;
                        }
                        case "stop": {
                            // Stopping the service does not touch the audio handler; capture is
                            // stopped through the separate stopAudio call.
                            mainActivity.stopService(new Intent(mainActivity, VoiceCallForegroundService.class));
                            result.success(null);
                            return;
                        }
                        case "stopAudio": {
                            VoiceAudioHandler audioHandler = mainActivity.voiceAudioHandler;
                            if (audioHandler != null) {
                                // Replies null whether or not a handler exists.
                                audioHandler.stopCapture();
                            }
                            result.success(null);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
        }
    }
}
