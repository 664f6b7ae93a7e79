// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// only the members the module calls.
package com.solvavo.android;

import android.util.Log;

public class KonyApplication {
    private static final Logger logger = new Logger();

    public static Logger getKonyLoggerInstance() {
        return logger;
    }

    /** The runtime's logger: writes one line to the Android log, level 0 as DEBUG, 1 INFO, 2 WARN. */
    public static class Logger {
        public void log(int level, String tag, String message) {
            Log.println(Log.DEBUG + level, tag, message);
        }

        public void c(int level, String tag, String message) {
            log(level, tag, message);
        }
    }
}
