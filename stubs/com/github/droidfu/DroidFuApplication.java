// Stand-in for droid-fu's DroidFuApplication: a plain Application base class.
package com.github.droidfu;

import android.app.Application;

public class DroidFuApplication extends Application {
}
