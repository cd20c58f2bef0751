// Stand-in for the uni-app SDK (not served by any registry): only what EpiiCamera and the host call.
package io.dcloud.feature.uniapp.bridge;

/** The JavaScript callback of a call; the host turns the data into a JS object. */
public interface UniJSCallback {
    void invoke(Object data);
}
