// Stand-in for the uni-app host's type: the host is not rebuilt here.
package io.dcloud.feature.uniapp.bridge;

/** A JS callback: invoke delivers the last value, invokeAndKeepAlive leaves it open for more. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
