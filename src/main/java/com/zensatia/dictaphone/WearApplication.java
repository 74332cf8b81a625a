/*
 * Application subclass that adds nothing to Android's default Application behavior.
 */
package com.zensatia.dictaphone;

import android.app.Application;

public class WearApplication extends Application {
}
