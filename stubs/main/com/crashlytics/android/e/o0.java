// Stand-in for the crash-report kit, which no registry serves: only the members the app calls.
// It reports nothing and sends nothing anywhere.
package com.crashlytics.android.e;

import java.io.File;
import java.util.Map;

/**
 * A crash report: custom data, files, first file's name, id, type, first file, and removal.
 */
interface o0 {
    Map<String, String> a();

    File[] b();

    String c();

    String d();

    a e();

    File f();

    void remove();

    enum a {
        JAVA
    }
}
