/*
 * Copies a local file into the shared Downloads collection, inside a per-conversation folder, and
 * reports the outcome as a map: a success flag plus a path and/or content URI, or a message on
 * failure. invoke() first checks the source, derives a folder and file name through the activity's
 * helpers, optionally picks a free name, and then looks up any existing record with the final
 * name. Below API 29 it copies onto a file path and updates or inserts the MediaStore row. From
 * API 29 it writes through a pending MediaStore entry and removes the old record afterwards. Most
 * write failures come back as a map rather than an exception.
 */
package app.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.lanviren.app.MainActivity;

import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.builders.MapBuilder;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.text.StringsKt;

/**
 * Function0 lets the call handler pass this task to a SaveTaskRunner as a no-argument function.
 * The fields are set once in the constructor and are then read by invoke().
 */
public final class DownloadSaveTask implements Function0 {
    public final MainActivity activity;
    public final String sourcePath;
    public final String fileName;
    public final String mimeType;
    public final String sessionId;
    public final String sessionName;
    /**
     * When true, a name already present in the folder gets a numbered suffix. When false, the
     * existing download with that name is overwritten or replaced below.
     */
    public final boolean autoRename;

    public DownloadSaveTask(MainActivity mainActivity, String sourcePath, String fileName, String mimeType, String sessionId, String sessionName, boolean autoRename) {
        this.activity = mainActivity;
        this.sourcePath = sourcePath;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.autoRename = autoRename;
    }

    @Override
    public final Object invoke() {
        try {
            MainActivity mainActivity = this.activity;
            File file = new File(this.sourcePath);
            // A missing path, or a path that names a directory, fails here before any name or
            // folder work is done.
            if (!file.isFile()) {
                return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "source file does not exist"));
            }
            // The folder and the name come from the same two helpers that the downloadFileExists
            // check in the call handler uses, so that check answers for the first name tried here.
            String folderName = MainActivity.makeConversationFileName(this.sessionName, this.sessionId);
            String targetName = MainActivity.sanitizeFileName(this.fileName);
            // When the sanitized name is blank, a timestamp name is used instead, for example
            // file_1700000000000.
            if (StringsKt.isBlank(targetName)) {
                targetName = "file_" + System.currentTimeMillis();
            }
            // Renaming runs only when the name is taken and autoRename is set. Otherwise
            // targetName stays as it is, and the existing entry is replaced further down.
            if (mainActivity.isDownloadExists(targetName, folderName) && this.autoRename) {
                // The extension starts at the last dot, but a dot at index 0 counts as part of the
                // name. So report.pdf splits into report and .pdf, while .env keeps no extension
                // and becomes .env(1).
                int dotIndex = targetName.lastIndexOf('.');
                String baseName = dotIndex > 0 ? targetName.substring(0, dotIndex) : targetName;
                String extension = dotIndex > 0 ? targetName.substring(dotIndex) : "";
                int index = 1;
                while (true) {
                    // After 99 numbered attempts fall back to a timestamp suffix.
                    if (index >= 100) {
                        // targetName still holds the unrenamed name here, so this split matches
                        // baseName and extension. report.pdf becomes report_ plus the current
                        // milliseconds plus .pdf, and this name is not checked for existence.
                        int lastDot = targetName.lastIndexOf('.');
                        String stem = lastDot > 0 ? targetName.substring(0, lastDot) : targetName;
                        String suffix = lastDot > 0 ? targetName.substring(lastDot) : "";
                        targetName = stem + '_' + System.currentTimeMillis() + suffix;
                        break;
                    }
                    // Candidates run report(1).pdf, report(2).pdf and so on, each checked against
                    // the same folder, and the first free one is taken.
                    String candidate = baseName + '(' + index + ')' + extension;
                    if (!mainActivity.isDownloadExists(candidate, folderName)) {
                        targetName = candidate;
                        break;
                    }
                    index++;
                }
            }
            // The lookup uses the final name. After a successful rename it is expected to find
            // nothing; without a rename it finds the record that will be replaced.
            Uri existingUri = mainActivity.findDownloadUri(targetName, folderName);
            String contentType = this.mimeType;
            // A blank MIME type, such as the empty string the handler passes for a missing
            // argument, becomes the generic binary type.
            if (StringsKt.isBlank(contentType)) {
                contentType = "application/octet-stream";
            }
            // Before API 29 the code writes a real file path and then registers it. From API 29 it
            // writes only through the content resolver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File downloadFile = MainActivity.getDownloadFile(folderName, targetName);
                try {
                    // The copy happens before any MediaStore change, so a failed copy leaves the
                    // record untouched and is reported by the catch below.
                    MainActivity.copyFileAtomically(file, downloadFile);
                    ContentResolver contentResolver = mainActivity.getApplicationContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("_display_name", targetName);
                    values.put("mime_type", contentType);
                    values.put("_data", downloadFile.getAbsolutePath());
                    Uri recordUri;
                    // An existing row is reused only when update() reports exactly one changed
                    // row. Otherwise, or when no row existed, a new row is inserted.
                    if (existingUri == null || contentResolver.update(existingUri, values, null, null) != 1) {
                        recordUri = contentResolver.insert(MainActivity.getDownloadsUri(), values);
                    } else {
                        recordUri = existingUri;
                    }
                    // If no row could be written, the media scanner broadcast asks the system to
                    // index the file instead. The save still counts as a success, and the map has
                    // no uri.
                    if (recordUri == null) {
                        mainActivity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(downloadFile)));
                    }
                    MapBuilder mapBuilder = new MapBuilder();
                    mapBuilder.put("success", Boolean.TRUE);
                    mapBuilder.put("path", downloadFile.getAbsolutePath());
                    if (recordUri != null) {
                        mapBuilder.put("uri", recordUri.toString());
                    }
                    return mapBuilder.build();
                } catch (Exception e) {
                    // A null exception message falls back to the exception's simple class name, so
                    // this failure map always carries some message.
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", message));
                }
            }
            ContentValues pendingValues = new ContentValues();
            pendingValues.put("_display_name", targetName);
            pendingValues.put("mime_type", contentType);
            // Example: with folder "chat_a", the file lands in Download/Lumora/chat_a/.
            pendingValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Lumora/" + folderName + '/');
            // is_pending set to 1 keeps the new entry hidden from other apps while its bytes are
            // written. It is cleared only after the copy completes.
            pendingValues.put("is_pending", 1);
            ContentResolver contentResolver = mainActivity.getApplicationContext().getContentResolver();
            Uri newUri = contentResolver.insert(MainActivity.getDownloadsUri(), pendingValues);
            // Nothing was created yet, so there is no entry to delete before returning.
            if (newUri == null) {
                return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "create download record failed"));
            }
            try {
                OutputStream outputStream = contentResolver.openOutputStream(newUri);
                if (outputStream == null) {
                    throw new IllegalStateException("open download output stream failed");
                }
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        // The nested catches close the input and then the output while keeping the
                        // original error. They then rethrow it to the outer catch, which deletes
                        // the partial entry.
                        ByteStreamsKt.copyTo(fileInputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(fileInputStream, th);
                        throw th;
                    }
                    fileInputStream.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(outputStream, th);
                    throw th;
                }
                outputStream.close();
                ContentValues finishedValues = new ContentValues();
                finishedValues.put("is_pending", 0);
                // Publishing must change exactly one row. Any other count is treated as a failure,
                // and the catch removes the entry.
                if (contentResolver.update(newUri, finishedValues, null, null) != 1) {
                    throw new IllegalStateException("finalize download record failed");
                }
                // When the old record is a different row, it is deleted only after the new one is
                // published. If that delete fails, the new entry is removed as well, so the folder
                // keeps the old file instead of two entries.
                if (existingUri != null && !existingUri.equals(newUri) && !mainActivity.deleteUri(existingUri)) {
                    mainActivity.deleteUri(newUri);
                    throw new IllegalStateException("replace existing file failed");
                }
                MapBuilder mapBuilder = new MapBuilder();
                mapBuilder.put("success", Boolean.TRUE);
                // This branch has no file path to return, so the map carries only the content URI.
                mapBuilder.put("uri", newUri.toString());
                return mapBuilder.build();
            } catch (Exception e) {
                // Any failure after the insert, including the two thrown above, deletes the new
                // entry, so no pending or half-written item remains.
                contentResolver.delete(newUri, null, null);
                String message = e.getMessage();
                if (message == null) {
                    message = e.getClass().getSimpleName();
                }
                return MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", message));
            }
        } catch (Throwable thrown) {
            // Exceptions from steps outside the inner catches, such as the name helpers, the
            // existence checks or the first insert, propagate unchanged to the caller through this
            // rethrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
