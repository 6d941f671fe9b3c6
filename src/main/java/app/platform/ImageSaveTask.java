/*
 * Deferred image save. invoke() hands the stored source path, name, MIME type and rename flag to
 * the activity's saveMediaFile, with the media type fixed to image, and returns whatever that call
 * gives.
 */
package app.platform;

import kotlin.jvm.functions.Function0;

import com.lanviren.app.MainActivity;

public final class ImageSaveTask implements Function0 {
    public final MainActivity activity;
    public final String sourcePath;
    public final String fileName;
    public final String mimeType;
    public final boolean autoRename;

    public ImageSaveTask(MainActivity mainActivity, String sourcePath, String fileName, String mimeType, boolean autoRename) {
        this.activity = mainActivity;
        this.sourcePath = sourcePath;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.autoRename = autoRename;
    }

    @Override
    public final Object invoke() {
        return this.activity.saveMediaFile(this.sourcePath, this.fileName, this.mimeType, "image", this.autoRename);
    }
}
