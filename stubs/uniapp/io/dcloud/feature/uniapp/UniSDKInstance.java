// Stand-in for the uni-app SDK (not served by any registry): only what EpiiCamera and the host call.
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The page instance a component lives in; it holds the Activity the page runs in. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
