/*
 * Application subclass that adds no behaviour; ConfiguredApplication builds on it.
 */
package com.taltezo.msgcleanerlib;

import android.app.Application;

public class ApplicationBase extends Application {
}
