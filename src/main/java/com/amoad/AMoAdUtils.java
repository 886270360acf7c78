/*
 * Reads the display density factor that scales dp values to pixels.
 */
package com.amoad;

import android.content.Context;

final class AMoAdUtils {

    static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

}
