/*
 * Forwards warning messages and throwables to Android's log under the caller's tag.
 */
package com.amoad;

import android.util.Log;

final class Logger {

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

}
