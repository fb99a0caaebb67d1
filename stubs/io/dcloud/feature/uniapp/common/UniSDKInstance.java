// Stand-in for the uni-app host's type: the host is not rebuilt here.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** The host's instance that it hands to each module; its context is the host Activity. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
