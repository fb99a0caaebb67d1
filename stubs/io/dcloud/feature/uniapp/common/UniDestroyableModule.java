// Stand-in for the uni-app host's type: the host is not rebuilt here.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/** A module the host creates, hands its instance, forwards Activity results to and destroys. */
public abstract class UniDestroyableModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public abstract void destroy();
}
