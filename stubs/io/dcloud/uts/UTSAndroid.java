/* Stand-in for the UTS runtime's Android bridge: the app context the host hands it, and the device's OAID. */
package io.dcloud.uts;

import android.app.Application;

public class UTSAndroid {
    private static Application appContext;
    private static String oaid = "";

    /** Called by the host when the app starts. */
    public static void setAppContext(Application application) {
        appContext = application;
    }

    public static Application getAppContext() {
        return appContext;
    }

    /** What the device's ID service reports; null or "" for none. */
    public static void setOAID(String value) {
        oaid = value == null ? "" : value;
    }

    public static String getOAID() {
        return oaid;
    }
}
