// Stand-in for the crash-report kit, which no registry serves: only the members the app calls.
// It reports nothing and sends nothing anywhere.
package com.crashlytics.android.e;

import java.util.Collections;
import java.util.Map;

/**
 * Report constants: g is the custom data every report starts with.
 */
class p0 {
    static final Map<String, String> g = Collections.emptyMap();
}
