/*
 * Tests MainActivity itself rather than a single channel. One test launches it with a faked list
 * of app tasks and checks that all three channels answer and that stale tasks of the same package
 * are removed, both at launch and on a new intent. Other tests pin down the static helpers: file
 * name sanitizing, the conversation folder name, and the atomic copy.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Makes an app task whose base intent names the given package. The removal logic is expected
     * to tell the app's own tasks from others by this package.
     */
    private static ActivityManager.AppTask task(int id, String packageName) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.taskId = id;
        info.baseIntent = new Intent().setComponent(new ComponentName(packageName, packageName + ".Main"));
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    @Test
    public void launchJoinsTheChannelsAndKeepsOnlyTheCurrentTask() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // This task carries the id of the activity being built, so it stands for the current task,
        // which must survive.
        ActivityManager.AppTask current = task(controller.get().getTaskId(), "com.lanviren.app");
        ActivityManager.AppTask older = task(41, "com.lanviren.app");
        ActivityManager.AppTask other = task(42, "org.example.other");
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).setAppTasks(List.of(current, older, other));

        // Calls to both method channels get answers, and listening on the audio stream gives the
        // handler a sink.
        MainActivity activity = controller.setup().get();

        assertEquals(false, DartSide.call(activity, "lanviren/files", "galleryImageExists", "fileName", "a.jpg").value);
        assertFalse(DartSide.call(activity, "lanviren/voice", "flushPlayback").notImplemented);
        activity.messenger.listen("lanviren/voice_audio", event -> { });
        assertNotNull(activity.voiceAudioHandler.sink);
        assertFalse(shadowOf(current).isFinishedAndRemoved());
        assertTrue(shadowOf(older).isFinishedAndRemoved());
        // Only the older task of the same package is finished and removed; the current task and
        // the other package's task are kept.
        assertFalse(shadowOf(other).isFinishedAndRemoved());

        ActivityManager.AppTask newer = task(43, "com.lanviren.app");
        shadowOf(manager).setAppTasks(List.of(current, newer));
        // A new intent also clears stale tasks (task 43 here) and becomes the activity's intent.
        controller.newIntent(new Intent("com.lanviren.app.OPEN"));
        assertEquals("com.lanviren.app.OPEN", activity.getIntent().getAction());
        assertTrue(shadowOf(newer).isFinishedAndRemoved());
        controller.destroy();
    }

    @Test
    public void sanitizeFileNameReplacesReservedCharactersAndTrims() {
        // The surrounding spaces are trimmed, then / and ? each become an underscore.
        assertEquals("a_b_.jpg", MainActivity.sanitizeFileName(" a/b?.jpg "));
        // Each of the nine reserved characters, including carriage return and newline, becomes its
        // own underscore before the x.
        assertEquals("_________x", MainActivity.sanitizeFileName("<>:\"\\|*\r\nx"));
    }

    @Test
    public void conversationFolderIsTheIdsHashElseTheCleanedName() {
        // A non-blank id is trimmed and turned into a name with hex digits after "Conversation_";
        // the session name is then ignored.
        assertEquals("Conversation_1ade1c134dc7", MainActivity.makeConversationFileName("Team chat", " chat-42 "));
        // With a blank id, the name's leading and trailing dots are stripped and its slash is
        // replaced.
        assertEquals("Team_chat", MainActivity.makeConversationFileName("..Team/chat..", ""));
        // A name that is nothing but dots cleans to empty, so the fallback "Conversation" is used.
        assertEquals("Conversation", MainActivity.makeConversationFileName("...", " "));
        // A cleaned name longer than 80 characters is cut to 80.
        assertEquals("x".repeat(80), MainActivity.makeConversationFileName("x".repeat(100), ""));
    }

    @Test
    public void copyFileAtomicallyReplacesTheTargetOrLeavesItWhole() throws Exception {
        File source = temp.newFile();
        Files.writeString(source.toPath(), "first");
        File target = new File(temp.getRoot(), "saved/report.txt");
        // The first copy also creates the missing saved directory, and the second copy replaces
        // the existing target.
        MainActivity.copyFileAtomically(source, target);
        Files.writeString(source.toPath(), "second");
        MainActivity.copyFileAtomically(source, target);
        assertEquals("second", Files.readString(target.toPath()));

        assertThrows(IOException.class,
                () -> MainActivity.copyFileAtomically(new File(temp.getRoot(), "gone"), target));
        assertEquals("second", Files.readString(target.toPath()));
        // A failed copy leaves the target holding its old content and leaves no temporary file
        // beside it.
        assertEquals(List.of("report.txt"), List.of(target.getParentFile().list()));
    }
}
