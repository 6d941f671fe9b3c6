/*
 * The start example. It plays the Dart side of the Flutter app (a host program that no reachable
 * registry serves) and no more: it launches MainActivity under Robolectric, listens on
 * lanviren/voice_audio, sends each call of the file named by -Dcalls and prints its reply, then
 * prints what the app left: the media store's rows (folder, name, MIME type, size), the activities and services it started, the
 * audio events received and the bytes the AudioTrack played. -Dmic names a raw 16-bit PCM file
 * for the microphone to read. It is no test: mvn test runs it only when asked, with
 *   mvn -q test -Dtest=DartSideExample -Dcalls=calls.txt [-Dmic=voice.pcm]
 * A calls file has one call a line: channel, method and JSON arguments (optional); a JSON array
 * of numbers is sent as a byte[]. Lines starting with # are skipped.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanviren.app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic", "");
        byte[] microphone = mic.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(mic));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int offset;

            @Override
            public int readInByteArray(byte[] buffer, int start, int size, boolean blocking) {
                int count = Math.min(size, microphone.length - offset);
                System.arraycopy(microphone, offset, buffer, start, count);
                offset += count;
                return count;
            }
        });
        long[] played = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        long[] events = {0, 0};
        activity.messenger.listen("lanviren/voice_audio", event -> {
            events[0]++;
            events[1] += ((byte[]) event).length;
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            Map<String, Object> arguments = parts.length > 2 ? toMap(new JSONObject(parts[2])) : null;
            BinaryMessenger.Reply reply = activity.messenger.invokeMethod(parts[0], parts[1], arguments);
            // Saves reply from the executor through the main thread, and audio threads post events
            // to it: let it run until the reply is in, then a little longer.
            for (int waited = 0; !reply.done || waited < 200; waited += 10) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(parts[0] + " " + parts[1] + " -> " + reply);
        }

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's media provider keeps every collection in one table and leaves _size
        // unset, so each row is listed once, with the size of the file it wrote.
        String[] columns = {"relative_path", "_display_name", "mime_type", "_data"};
        try (Cursor cursor = app.getContentResolver().query(
                MediaStore.Files.getContentUri("external"), columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                System.out.println("media row: " + cursor.getString(0) + cursor.getString(1) + " "
                        + cursor.getString(2) + " " + new File(cursor.getString(3)).length() + " bytes");
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service: " + intent + " " + intent.getExtras());
        }
        System.out.println("voice_audio events received: " + events[0] + " (" + events[1] + " bytes)");
        System.out.println("bytes played by the AudioTrack: " + played[0]);
        controller.destroy();
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) array.getInt(i);
                }
                value = bytes;
            }
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
