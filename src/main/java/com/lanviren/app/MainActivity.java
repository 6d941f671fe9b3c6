/*
 * Copies local image and video files into the device's shared DCIM storage and reports each
 * outcome as a map with a "success" flag plus either a message or the resulting path and URI. On
 * API 29 and later it writes through MediaStore records; on older releases it copies the file
 * directly and then updates the media index. Lookup helpers check whether a name already exists in
 * the DCIM or Downloads subfolder, and the save routine uses them to choose a free name before
 * writing. Static helpers build deterministic conversation file names and clean user-supplied
 * names. The activity lifecycle creates a ChannelHelper and releases it, along with an optional
 * VoiceAudioHandler, on destroy, and on create or on a new intent it closes every other task of
 * the same package.
 */
package com.lanviren.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import base.BaseActivity;

import channel.ChannelHelper;

import functions.ByteToHexFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.builders.MapBuilder;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import tasks.ResultCallback;

import app.platform.VoiceAudioHandler;

/**
 * Instance helpers need the activity because they reach the content resolver through the
 * application context; path and name helpers are static.
 */
public final class MainActivity extends BaseActivity {
    /**
     * Created in onCreate and set back to null in onDestroy, so it is null before creation and
     * after destruction.
     */
    public ChannelHelper channelHelper;

    /**
     * Not assigned anywhere in this class; onDestroy accepts null and releases the handler only
     * when one is set.
     */
    public VoiceAudioHandler voiceAudioHandler;

    /**
     * A single background thread created with the activity and stopped with shutdownNow in
     * onDestroy, so any task submitted after destruction is rejected.
     */
    public final ExecutorService executor;

    public MainActivity() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Copies source into a temporary sibling file and then moves it over target, so target never
     * holds a half-written copy; an IOException from the copy or the move propagates and leaves
     * target unchanged.
     */
    public static void copyFileAtomically(File source, File target) throws IOException {
        File parentFile = target.getParentFile();
        if (parentFile == null) {
            throw new IllegalStateException("target directory is unavailable");
        }
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead.
        parentFile.mkdirs();
        if (!parentFile.isDirectory()) {
            throw new IllegalStateException("create target directory failed");
        }
        // Copy into a hidden temporary file next to the target, then move it into place
        File tempFile = new File(parentFile, "." + target.getName() + "." + System.nanoTime() + ".tmp");
        try {
            try (FileInputStream inputStream = new FileInputStream(source);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                ByteStreamsKt.copyTo(inputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
            }
            try {
                // The temp file sits in the same directory as target, so a plain rename is
                // normally possible; REPLACE_EXISTING lets the move overwrite an older target.
                Files.move(tempFile.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // Some file systems refuse atomic moves; this plain replace still completes the
                // move, but not as one atomic step.
                Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists and delete just returns
            // false; after a failed copy or move it removes the leftover partial file.
            tempFile.delete();
        }
    }

    /**
     * API 29 added the dedicated Downloads collection; older releases use the generic external
     * Files collection, whose rows findDownloadUri matches by their _data path.
     */
    public static Uri getDownloadsUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * With a non-blank conversationId the name depends only on a hash of the trimmed id, so the
     * same id always gives the same name; otherwise the name is built from fileName. Checked
     * exceptions from the digest are rethrown unchecked through sneakyThrow.
     */
    public static String makeConversationFileName(String fileName, String conversationId) {
        try {
            String trimmedId = StringsKt.trim(conversationId).toString();
            if (trimmedId.length() == 0) {
                String sanitized = sanitizeFileName(fileName);
                char[] trimChars = {'.'};
                // Strip leading and trailing dots
                int end = sanitized.length() - 1;
                int start = 0;
                boolean trimmingEnd = false;
                // Two-pointer scan: start moves right past dots, then the loop switches to moving
                // end left past dots. For "..report.." start stops at 2 and end at 7, giving
                // "report"; for "..." start passes end and the slice is empty.
                while (start <= end) {
                    boolean isDot = ArraysKt.contains(trimChars, sanitized.charAt(!trimmingEnd ? start : end));
                    if (trimmingEnd) {
                        if (!isDot) {
                            break;
                        }
                        end--;
                    } else if (isDot) {
                        start++;
                    } else {
                        trimmingEnd = true;
                    }
                }
                // At most 80 characters are kept, and an empty or blank result falls back to the
                // plain name "Conversation".
                String name = StringsKt.take(sanitized.subSequence(start, end + 1).toString(), 80);
                return StringsKt.isBlank(name) ? "Conversation" : name;
            }
            // Hashes the UTF-8 bytes of the trimmed id, so " abc " and "abc" produce the same
            // name.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = trimmedId.getBytes(StandardCharsets.UTF_8);
            byte[] digest = messageDigest.digest(bytes);
            // Only the first six bytes of the hash are used for the name
            List prefixBytes;
            // A SHA-256 digest is 32 bytes, so this branch runs and copies the first six bytes in
            // order.
            if (6 < digest.length) {
                ArrayList firstBytes = new ArrayList(6);
                prefixBytes = firstBytes;
                int taken = 0;
                for (int i = 0; i < digest.length; i++) {
                    firstBytes.add(digest[i]);
                    taken++;
                    if (taken == 6) {
                        break;
                    }
                }
            } else {
                if (digest.length == 0) {
                    prefixBytes = EmptyList.INSTANCE;
                } else if (digest.length != 1) {
                    ArrayList allBytes = new ArrayList(digest.length);
                    prefixBytes = allBytes;
                    for (int i = 0; i < digest.length; i++) {
                        allBytes.add(digest[i]);
                    }
                } else {
                    prefixBytes = CollectionsKt.listOf(digest[0]);
                }
            }
            // The bytes are joined with no separator, prefix or suffix, each one rendered by
            // ByteToHexFunction, and appended to "Conversation_"; a limit of -1 means nothing is
            // truncated.
            return "Conversation_"
                    + CollectionsKt.joinToString(prefixBytes, "", "", "", -1, "...", new ByteToHexFunction());
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Builds the pre-API-29 path Downloads/<fixed subfolder>/folder/fileName under public external
     * storage without creating anything on disk.
     */
    public static File getDownloadFile(String folder, String fileName) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(new File(new File(downloadsDir, "Lumora"), folder), fileName);
    }

    /**
     * Builds DCIM/<fixed subfolder>/fileName the same way, matching the relative path that
     * MediaStore queries use on newer releases.
     */
    public static File getDcimFile(String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Lumora");

        return new File(dir, fileName);
    }

    /**
     * Only an exact, case-sensitive "video" selects the video collection; every other value,
     * including "VIDEO", selects images.
     */
    public static Uri getMediaUri(String mediaType) {
        if (mediaType.equals("video")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Replaces each of < > : " / \ | ? * and CR or LF with an underscore, then trims surrounding
     * whitespace; for example " a/b?.jpg " becomes "a_b_.jpg". A blank input yields a blank
     * result.
     */
    public static String sanitizeFileName(String input) {
        Pattern pattern = Pattern.compile("[<>:\"/\\\\|?*\\r\\n]");
        String replaced = pattern.matcher(input).replaceAll("_");
        return StringsKt.trim(replaced).toString();
    }

    /**
     * Copies the file at sourcePath into shared DCIM storage and reports the result in a map
     * instead of throwing: on failure success=false with a message, on success success=true with
     * path and, when known, uri.
     */
    public final Map saveMediaFile(String sourcePath,
            String displayName,
            String mimeType,
            String mediaType,
            boolean renameOnConflict) {
        if (StringsKt.isBlank(sourcePath)) {
            return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "sourcePath is required"));
        }
        File file = new File(sourcePath);
        if (!file.exists()) {
            return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "source file does not exist"));
        }
        // Any mediaType other than "video", in any letter case, is treated as an image.
        String type = mediaType.equalsIgnoreCase("video") ? "video" : "image";
        String fileName = sanitizeFileName(displayName);
        String extension = ".jpg";
        // A name that is blank after cleaning is replaced with a timestamped default such as
        // image_<millis>.jpg.
        if (StringsKt.isBlank(fileName)) {
            String prefix = type.equals("video") ? "video" : "image";
            String suffix = type.equals("video") ? ".mp4" : ".jpg";
            fileName = prefix + "_" + System.currentTimeMillis() + suffix;
        }
        // When renameOnConflict is false the name is kept as is, and the save replaces the earlier
        // file or record.
        if (isMediaExists(fileName, type) && renameOnConflict) {
            // Try "name(1).ext" .. "name(99).ext", then fall back to a timestamped name
            int dotIndex = fileName.lastIndexOf('.');
            // Requiring dotIndex > 0 keeps a name that starts with a dot, such as ".jpg", whole as
            // the base with no extension.
            String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
            String baseExtension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
            int i = 1;
            while (true) {
                // Once 99 candidates are taken, a timestamp makes the name unique instead, for
                // example photo_<millis>.jpg, keeping the original extension when there is one.
                if (i >= 100) {
                    String fallback = type.equals("video") ? "video.mp4" : "image.jpg";
                    if (!StringsKt.isBlank(fileName)) {
                        fallback = fileName;
                    }
                    int fallbackDot = fallback.lastIndexOf('.');
                    String fallbackBase = fallbackDot > 0 ? fallback.substring(0, fallbackDot) : fallback;
                    if (fallbackDot > 0) {
                        extension = fallback.substring(fallbackDot);
                    } else if (type.equals("video")) {
                        extension = ".mp4";
                    }
                    fileName = fallbackBase + "_" + System.currentTimeMillis() + extension;
                    break;
                }
                // Example: if photo.jpg and photo(1).jpg both exist, the first free candidate is
                // photo(2).jpg; each probe is a separate existence lookup.
                String candidate = baseName + "(" + i + ")" + baseExtension;
                if (!isMediaExists(candidate, type)) {
                    fileName = candidate;
                    break;
                }
                i++;
            }
        }

        String resolvedMimeType;
        // When no MIME type is supplied it is inferred from the lower-cased text after the last
        // dot, so "clip.MOV" gives video/quicktime; an unknown or missing extension defaults to
        // video/mp4 or image/jpeg.
        if (StringsKt.isBlank(mimeType)) {
            String lowerCaseExtension = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
            if (type.equals("video")) {
                switch (lowerCaseExtension) {
                    case "3gp":
                        resolvedMimeType = "video/3gpp";
                        break;
                    case "avi":
                        resolvedMimeType = "video/x-msvideo";
                        break;
                    case "m4v":
                        resolvedMimeType = "video/x-m4v";
                        break;
                    case "mkv":
                        resolvedMimeType = "video/x-matroska";
                        break;
                    case "mov":
                        resolvedMimeType = "video/quicktime";
                        break;
                    case "3gpp":
                        resolvedMimeType = "video/3gpp";
                        break;
                    case "webm":
                        resolvedMimeType = "video/webm";
                        break;
                    default:
                        resolvedMimeType = "video/mp4";
                        break;
                }
            } else {
                switch (lowerCaseExtension) {
                    case "bmp":
                        resolvedMimeType = "image/bmp";
                        break;
                    case "gif":
                        resolvedMimeType = "image/gif";
                        break;
                    case "png":
                        resolvedMimeType = "image/png";
                        break;
                    case "avif":
                        resolvedMimeType = "image/avif";
                        break;
                    case "heic":
                        resolvedMimeType = "image/heic";
                        break;
                    case "webp":
                        resolvedMimeType = "image/webp";
                        break;
                    default:
                        resolvedMimeType = "image/jpeg";
                        break;
                }
            }
        } else {
            resolvedMimeType = mimeType;
        }

        // Before API 29 the file is written straight to the public DCIM path, and the media index
        // is then updated to point at it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dcimFile = getDcimFile(fileName);
            // The lookup runs before the copy so that an existing index row for this name can be
            // reused instead of duplicated.
            Uri mediaUri = findMediaUri(fileName, type);
            try {
                copyFileAtomically(file, dcimFile);
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", resolvedMimeType);
                contentValues.put("_data", dcimFile.getAbsolutePath());
                // The existing row is reused only when the update changes exactly one row;
                // otherwise a new row is inserted.
                if (mediaUri == null || contentResolver.update(mediaUri, contentValues, null, null) != 1) {
                    mediaUri = contentResolver.insert(getMediaUri(type), contentValues);
                }
                if (mediaUri == null) {
                    // If no index row could be written, a media-scanner broadcast asks the system
                    // to index the file, and the result map then carries no uri.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(dcimFile)));
                }
                MapBuilder mapBuilder = new MapBuilder();
                mapBuilder.put("success", Boolean.TRUE);
                mapBuilder.put("path", dcimFile.getAbsolutePath());
                if (mediaUri != null) {
                    mapBuilder.put("uri", mediaUri.toString());
                }
                return mapBuilder.build();
            } catch (Exception e) {
                String message = e.getMessage();
                return MapsKt.mapOf(new Pair("success", Boolean.FALSE),
                        new Pair("message", message == null ? e.getClass().getSimpleName() : message));
            }
        }

        // Captured before the insert so that, once the new record is published, the older record
        // with the same name can be removed.
        Uri existingUri = findMediaUri(fileName, type);
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", fileName);
        contentValues.put("mime_type", resolvedMimeType);
        contentValues.put("relative_path", "DCIM/Lumora/");
        // Setting is_pending to 1 hides the record from other apps while its bytes are still being
        // written.
        contentValues.put("is_pending", 1);
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        Uri uriInsert = contentResolver.insert(getMediaUri(type), contentValues);
        if (uriInsert == null) {
            return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "create media record failed"));
        }
        try {
            try (OutputStream outputStream = contentResolver.openOutputStream(uriInsert)) {
                if (outputStream == null) {
                    throw new IllegalStateException("open media output stream failed");
                }
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    ByteStreamsKt.copyTo(inputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }
            ContentValues publishValues = new ContentValues();
            publishValues.put("is_pending", 0);
            // Setting is_pending back to 0 publishes the record; any result other than exactly one
            // updated row counts as a failure.
            if (contentResolver.update(uriInsert, publishValues, null, null) != 1) {
                throw new IllegalStateException("finalize media record failed");
            }
            // The new record replaces the previous one with the same name
            if (existingUri != null && !existingUri.equals(uriInsert) && !deleteUri(existingUri)) {
                // Removes the new record again so that a failed replacement does not leave two
                // items with the same name.
                deleteUri(uriInsert);
                throw new IllegalStateException("replace existing file failed");
            }
            // The media store may keep the file under another name, such as when the old record
            // still held this one at the insert, so the path is read back from the new record.
            String path = getDcimFile(fileName).getAbsolutePath();
            try (Cursor cursor = contentResolver.query(uriInsert, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            }
            return MapsKt.mapOf(new Pair("success", Boolean.TRUE),
                    new Pair("uri", uriInsert.toString()),
                    new Pair("path", path));
        } catch (Exception e) {
            // Any failure after the insert deletes the record, so no pending or partial item is
            // left behind.
            contentResolver.delete(uriInsert, null, null);
            String message = e.getMessage();
            return MapsKt.mapOf(new Pair("success", Boolean.FALSE),
                    new Pair("message", message == null ? e.getClass().getSimpleName() : message));
        }
    }

    /**
     * Returns true only when at least one row was deleted; any thrown error, including a
     * SecurityException, becomes false instead of propagating.
     */
    public final boolean deleteUri(Uri uri) {
        Object result;
        try {
            result = getApplicationContext().getContentResolver().delete(uri, null, null) > 0;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // A stored failure maps to false; otherwise the boolean computed from the delete count is
        // returned.
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The helper is tied to this activity instance and is dropped again in onDestroy.
        this.channelHelper = new ChannelHelper(this);
        // Runs on every creation, so a relaunch leaves only this task of the app open.
        finishOtherTasks();
    }

    @Override
    public final void onDestroy() {
        ChannelHelper channelHelper = this.channelHelper;
        if (channelHelper != null) {
            // Any pending callback is cancelled with a null argument, and its reference is cleared
            // before the helper itself is dropped.
            ResultCallback callback = channelHelper.callback;
            if (callback != null) {
                callback.cancel(null);
            }
            channelHelper.callback = null;
        }
        this.channelHelper = null;

        VoiceAudioHandler voiceAudioHandler = this.voiceAudioHandler;
        if (voiceAudioHandler != null) {
            // The handler is disposed first, then detached from its channel, and its sink is
            // cleared.
            voiceAudioHandler.dispose();
            voiceAudioHandler.channel.setStreamHandler(null);
            voiceAudioHandler.sink = null;
        }
        this.voiceAudioHandler = null;
        // shutdownNow interrupts running work and discards queued tasks, so background jobs do not
        // outlive the activity.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // launched the activity.
        setIntent(intent);
        finishOtherTasks();
    }

    /**
     * Before API 29 this is a plain file check under public Downloads; on later releases it
     * queries MediaStore for a matching name and relative path.
     */
    public final boolean isDownloadExists(String fileName, String folder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return getDownloadFile(folder, fileName).isFile();
        }
        return findDownloadUri(fileName, folder) != null;
    }

    /**
     * Returns false both when the name is truly absent and when the lookup throws, so a name that
     * exists but could not be queried reads as free.
     */
    public final boolean isMediaExists(String fileName, String mediaType) {
        try {
            String type = "video";
            if (!mediaType.equalsIgnoreCase("video")) {
                type = "image";
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // On older releases this checks the raw name on disk, whereas findMediaUri cleans
                // the name first.
                return getDcimFile(fileName).isFile();
            }
            if (findMediaUri(fileName, type) != null) {
                return true;
            }
        } catch (Exception e) {
            // A failed lookup counts as "does not exist"
        }
        return false;
    }

    public final Uri findDownloadUri(String fileName, String folder) {
        String[] projection = {"_id"};
        String[] selectionArgs;
        String selection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore relative_path values end with a slash, so the trailing "/" is needed for
            // an exact match, for example Download/<subfolder>/docs/.
            selectionArgs = new String[]{fileName, Environment.DIRECTORY_DOWNLOADS + "/Lumora/" + folder + "/"};
            selection = "_display_name = ? AND relative_path = ?";
        } else {
            selectionArgs = new String[]{getDownloadFile(folder, fileName).getAbsolutePath()};
            // Older index rows are matched by their absolute file path stored in _data.
            selection = "_data = ?";
        }
        Uri collection = getDownloadsUri();
        try (Cursor cursor = getApplicationContext().getContentResolver()
                .query(collection, projection, selection, selectionArgs, null)) {
            // Only the first matching row is used, and a null cursor counts as not found.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Appends the row's _id to the collection URI to form the item's content URI.
            return ContentUris.withAppendedId(collection, cursor.getLong(0));
        }
    }

    public final Uri findMediaUri(String fileName, String mediaType) {
        // The name is cleaned the same way saveMediaFile cleans it, so lookups match stored names;
        // a blank result returns null without running a query.
        String sanitized = sanitizeFileName(fileName);
        if (StringsKt.isBlank(sanitized)) {
            return null;
        }
        String[] projection = {"_id"};
        String[] selectionArgs;
        String selection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the same name-plus-relative-path match as findDownloadUri, limited to the DCIM
            // subfolder.
            selectionArgs = new String[]{sanitized, "DCIM/Lumora/"};
            selection = "_display_name = ? AND relative_path = ?";
        } else {
            selectionArgs = new String[]{getDcimFile(sanitized).getAbsolutePath()};
            selection = "_data = ?";
        }
        Uri collection = getMediaUri(mediaType);
        try (Cursor cursor = getApplicationContext().getContentResolver()
                .query(collection, projection, selection, selectionArgs, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return ContentUris.withAppendedId(collection, cursor.getLong(0));
        }
    }

    /**
     * Closes every other task that belongs to this app, keeping the one that hosts this activity.
     */
    public final void finishOtherTasks() {
        List<ActivityManager.AppTask> appTasks = getSystemService(ActivityManager.class).getAppTasks();
        for (ActivityManager.AppTask task : appTasks) {
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            ComponentName component = taskInfo.baseIntent.getComponent();
            String packageName;
            // The package comes from the task's base intent component, with its base activity as a
            // fallback; when both are null the package stays null and the task is never finished.
            if (component == null || (packageName = component.getPackageName()) == null) {
                ComponentName baseActivity = taskInfo.baseActivity;
                if (baseActivity != null) {
                    packageName = baseActivity.getPackageName();
                } else {
                    packageName = null;
                }
            }
            // Keep only the current task of this app
            if (taskInfo.taskId != getTaskId() && Intrinsics.areEqual(packageName, getPackageName())) {
                task.finishAndRemoveTask();
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
