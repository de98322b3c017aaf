/* Stand-in for the uni-app host's base of native modules. */
package io.dcloud.feature.uniapp.common;

public class UniModule {
    /** The page instance that the host attaches once it has made the module. */
    public UniSDKInstance mUniSDKInstance;
}
