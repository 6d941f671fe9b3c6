/*
 * Stand-in for the Flutter activity: an Activity that holds the Flutter engine's messenger, on which
 * the app registers its channels.
 */
package base;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;

public class BaseActivity extends Activity {
    public final BinaryMessenger messenger = new BinaryMessenger();
}
