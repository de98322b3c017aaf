/* Stand-in for the uni-app host's page instance, the one a module reaches through mUniSDKInstance. */
package io.dcloud.feature.uniapp.common;

import android.os.Handler;
import android.os.Looper;

public class UniSDKInstance {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Runs the action on the main (UI) thread, after what is already queued there. */
    public void runOnUiThread(Runnable action) {
        mainHandler.post(action);
    }
}
