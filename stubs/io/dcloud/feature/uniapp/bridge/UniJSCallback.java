/* Stand-in for the uni-app host's JS callback; the host implements it. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the JS side once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers the JS side and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
