// Stand-in for the uni-app SDK (not served by any registry): only what EpiiCamera and the host call.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * A native view component of a uni-app page. The host creates it, calls createView() to build
 * its view, and hands it the Activity's lifecycle and permission results.
 */
public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    /**
     * This stub drops parent, type and data; the real UniComponent keeps them.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    public Context getContext() {
        return instance.getContext();
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    public void createView() {
        hostView = initComponentHostView(getContext());
    }

    public T getHostView() {
        return hostView;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
