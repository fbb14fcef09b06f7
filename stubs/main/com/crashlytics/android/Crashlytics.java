// Stand-in for the crash-report kit, which no registry serves: only the members the app calls.
// It reports nothing and sends nothing anywhere.
package com.crashlytics.android;

/**
 * The crash-report kit handed to j.a.a.a.c.x at start.
 */
public class Crashlytics {
}
