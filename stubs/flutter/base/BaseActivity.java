/*
 * Stand-in for the Flutter activity: an Activity that holds the Flutter engine's messenger, on which
 * the app registers its channels.
 */
package base;

import android.app.Activity;

import A0.m_2;

public class BaseActivity extends Activity {
    public final m_2 messenger = new m_2();
}
