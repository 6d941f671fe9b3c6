/*
 * Deferred gallery save for any media kind. invoke() forwards the stored arguments to the
 * activity's saveMediaFile, using the caller's mediaType where ImageSaveTask fixes image, and
 * returns that call's result unchanged.
 */
package app.platform;

import kotlin.jvm.functions.Function0;

import com.lanviren.app.MainActivity;

public final class MediaSaveTask implements Function0 {
    public final MainActivity activity;
    public final String sourcePath;
    public final String fileName;
    public final String mimeType;
    public final boolean autoRename;
    /**
     * The handler fills this with image when the call omits mediaType.
     */
    public final String mediaType;

    public MediaSaveTask(MainActivity mainActivity, String sourcePath, String fileName, String mimeType, boolean autoRename, String mediaType) {
        this.activity = mainActivity;
        this.sourcePath = sourcePath;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.autoRename = autoRename;
        this.mediaType = mediaType;
    }

    @Override
    public final Object invoke() {
        return this.activity.saveMediaFile(this.sourcePath, this.fileName, this.mimeType, this.mediaType, this.autoRename);
    }
}
