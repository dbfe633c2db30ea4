// Stand-in for Play Core app update 1.x, written for this project; not the library itself.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    // Version code the stand-in store offers; 0 means it offers nothing.
    static int storeVersionCode = 0;

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }

    /** Tests only: the store offers this version code (0 = no update). */
    public static void setUpdateAvailableForTest(int availableVersionCode) {
        storeVersionCode = availableVersionCode;
    }
}
