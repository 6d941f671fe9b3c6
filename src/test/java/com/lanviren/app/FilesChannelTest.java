/*
 * Drives the files channel as the Dart side would and checks the results in MediaStore and on disk
 * under Robolectric. Small helpers write a temporary source file, send a call and wait for its
 * reply, and list the rows of a media folder with their contents. Together the tests cover
 * existence checks, opening a URI in a viewer, rename-or-replace saving to the gallery and to
 * Downloads, MIME type inference, refused sources and an unknown method.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilesChannelTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Each test gets a freshly created activity so that its channels are registered before any
        // call; close destroys it again.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * Waits for the reply and returns its value; a call that ends in an error or goes
     * unimplemented returns whatever the reply holds for value.
     */
    private Object files(String method, Object... keysAndValues) {
        BinaryMessenger.Reply reply = DartSide.call(activity, "lanviren/files", method, keysAndValues);
        return reply.value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> save(String method, Object... keysAndValues) {
        return (Map<String, Object>) files(method, keysAndValues);
    }

    /**
     * Writes the text to a new temporary file and returns its path, which becomes the sourcePath
     * of a save.
     */
    private String source(String text) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String read(Object uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse((String) uri))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The rows in a folder: display name, MIME type and content each. */
    private List<String> rows(String relativePath) throws Exception {
        List<String> rows = new ArrayList<>();
        // All three media folders are read through the one external Files collection and filtered
        // by relative_path. Ordering by _id lists rows in the order they were inserted.
        Uri collection = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = activity.getContentResolver().query(collection,
                new String[] {"_id", "_display_name", "mime_type"}, "relative_path = ?",
                new String[] {relativePath}, "_id")) {
            while (cursor.moveToNext()) {
                // A row's content URI is the collection URI followed by its _id, which read then
                // opens.
                String uri = collection + "/" + cursor.getLong(0);
                rows.add(cursor.getString(1) + " " + cursor.getString(2) + " " + read(uri));
            }
        }
        return rows;
    }

    /**
     * With a sessionId, the tests expect the target folder to be named from the id rather than
     * from any session name.
     */
    private Map<String, Object> saveDownload(String text, boolean autoRename) throws Exception {
        return save("saveFileToDownloads", "sourcePath", source(text), "fileName", "report.txt",
                "mimeType", "text/plain", "sessionId", "chat-42", "autoRename", autoRename);
    }

    private Map<String, Object> saveImage(String text, boolean autoRename) throws Exception {
        return save("saveImageToGallery", "sourcePath", source(text), "fileName", "photo.jpg",
                "autoRename", autoRename);
    }

    @Test
    public void contentUriExistsOnlyForAContentUriThatOpens() throws Exception {
        Object uri = saveDownload("minutes", false).get("uri");

        // The URI of a save opens and so exists. An unused id in the same collection does not
        // exist, and a plain file path is not a content URI.
        assertEquals(true, files("contentUriExists", "uri", uri));
        assertEquals(false, files("contentUriExists", "uri", "content://media/external/downloads/999"));
        assertEquals(false, files("contentUriExists", "uri", temp.getRoot().getPath()));
    }

    @Test
    public void downloadFileExistsWhereASaveWouldWrite() throws Exception {
        // The check looks in the folder the session id maps to. It is false before the save, true
        // after it, and false for a different id.
        assertEquals(false, files("downloadFileExists", "fileName", "report.txt", "sessionId", "chat-42"));
        saveDownload("minutes", false);
        assertEquals(true, files("downloadFileExists", "fileName", "report.txt", "sessionId", "chat-42"));
        assertEquals(false, files("downloadFileExists", "fileName", "report.txt", "sessionId", "chat-43"));

        // With no session id the folder is the cleaned session name.
        save("saveFileToDownloads", "sourcePath", source("notes"), "fileName", "notes.txt",
                "mimeType", "text/plain", "sessionName", "Team/chat");
        assertEquals(true, files("downloadFileExists", "fileName", "notes.txt", "sessionName", "Team/chat"));
        // The session name "Team/chat" has its slash replaced, giving the folder Team_chat.
        assertEquals(List.of("notes.txt text/plain notes"), rows("Download/Lumora/Team_chat/"));
    }

    @Test
    public void openContentUriStartsAViewerWithAReadGrant() throws Exception {
        Object uri = saveDownload("minutes", false).get("uri");

        assertEquals(true, files("openContentUri", "uri", uri, "mimeType", "application/pdf"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse((String) uri), intent.getData());
        // The viewer gets the type the resolver reports for the row, text/plain, and not the
        // application/pdf the caller passed.
        assertEquals("text/plain", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // No type from the resolver: the caller's, else application/octet-stream.
        files("openContentUri", "uri", "content://elsewhere/1", "mimeType", "image/png");
        // When the resolver knows no type, the caller's type is used; with no caller type either,
        // the viewer gets application/octet-stream.
        assertEquals("image/png", shadowOf(activity).getNextStartedActivity().getType());
        files("openContentUri", "uri", "content://elsewhere/1");
        assertEquals("application/octet-stream", shadowOf(activity).getNextStartedActivity().getType());

        // A file: URI is refused and the call replies false.
        assertEquals(false, files("openContentUri", "uri", "file:///sdcard/a.txt"));
    }

    @Test
    public void galleryExistsAfterASaveOfThatName() throws Exception {
        assertEquals(false, files("galleryImageExists", "fileName", "photo.jpg"));
        assertEquals(false, files("galleryMediaExists", "fileName", "photo.jpg", "mediaType", "image"));
        saveImage("sunset", false);
        assertEquals(true, files("galleryImageExists", "fileName", "photo.jpg"));
        assertEquals(true, files("galleryMediaExists", "fileName", "photo.jpg", "mediaType", "image"));
    }

    @Test
    public void saveToGalleryRenamesOrReplacesAnItemOfTheSameName() throws Exception {
        Map<String, Object> first = saveImage("one", true);
        assertEquals(true, first.get("success"));
        // The reply's path points at a file that holds the saved bytes, so it can be read back
        // directly.
        assertEquals("one", Files.readString(Path.of((String) first.get("path"))));
        saveImage("two", true);
        saveImage("three", true);
        // With autoRename, each save under a taken name adds a counter before the extension:
        // photo.jpg, then photo(1).jpg, then photo(2).jpg.
        assertEquals(List.of("photo.jpg image/jpeg one", "photo(1).jpg image/jpeg two",
                "photo(2).jpg image/jpeg three"), rows("DCIM/Lumora/"));

        Map<String, Object> replaced = saveImage("four", false);
        assertEquals("four", Files.readString(Path.of((String) replaced.get("path"))));
        // Without autoRename, the row named photo.jpg is replaced by a new row. Because the new
        // row has a higher _id, it now sorts last.
        assertEquals(List.of("photo(1).jpg image/jpeg two", "photo(2).jpg image/jpeg three",
                "photo.jpg image/jpeg four"), rows("DCIM/Lumora/"));
    }

    @Test
    public void saveToGalleryInfersTheMimeTypeAndRefusesAMissingSource() throws Exception {
        save("saveMediaToGallery", "sourcePath", source("clip"), "fileName", "clip.webm", "mediaType", "video");
        save("saveMediaToGallery", "sourcePath", source("picture"), "fileName", "picture.png");
        save("saveMediaToGallery", "sourcePath", source("given"), "fileName", "given.png", "mimeType", "image/png");
        // The MIME type comes from the extension when none is given (webm with mediaType video
        // gives video/webm, png gives image/png); a given type is kept.
        assertEquals(List.of("clip.webm video/webm clip", "picture.png image/png picture",
                "given.png image/png given"), rows("DCIM/Lumora/"));

        // A blank sourcePath and a path that does not exist are each refused with success false
        // and a message, and no row is written.
        assertEquals(Map.of("success", false, "message", "sourcePath is required"),
                save("saveMediaToGallery", "sourcePath", " ", "fileName", "a.jpg"));
        assertEquals(Map.of("success", false, "message", "source file does not exist"),
                save("saveImageToGallery", "sourcePath", temp.getRoot() + "/gone.jpg", "fileName", "a.jpg"));
    }

    @Test
    public void saveFileToDownloadsRenamesOrReplacesUnderTheConversationFolder() throws Exception {
        // The expected folder is built with the same name function the app uses for session id
        // chat-42 and an empty session name.
        String folder = "Download/Lumora/" + MainActivity.makeConversationFileName("", "chat-42") + "/";
        assertEquals(true, saveDownload("one", true).get("success"));
        saveDownload("two", true);
        assertEquals(List.of("report.txt text/plain one", "report(1).txt text/plain two"), rows(folder));

        saveDownload("three", false);
        // Saving report.txt again without autoRename replaces the original row, leaves
        // report(1).txt untouched, and puts the new row last.
        assertEquals(List.of("report(1).txt text/plain two", "report.txt text/plain three"), rows(folder));

        assertEquals(Map.of("success", false, "message", "source file does not exist"),
                save("saveFileToDownloads", "sourcePath", temp.getRoot() + "/gone.txt", "fileName", "gone.txt"));
    }

    @Test
    public void unknownFileMethodIsNotImplemented() {
        // A method the handler does not know is answered as not implemented, not as an error.
        assertTrue(DartSide.call(activity, "lanviren/files", "renameEverything").notImplemented);
    }
}
