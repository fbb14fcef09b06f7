// Stand-in for the crash-report kit, which no registry serves: only the members the app calls.
// It reports nothing and sends nothing anywhere.
package j.a.a.a;

import android.content.Context;
import android.util.Log;

/**
 * The kit's entry: x starts the given kits, p gives its logger.
 */
public class c {
    private static final c logger = new c();

    public static void x(Context context, Object... kits) {
        Log.d("CrashKit", "started with " + kits.length + " kit(s); reports stay on this device");
    }

    public static c p() {
        return logger;
    }

    public void j(String tag, String message) {
        Log.d(tag, message);
    }
}
