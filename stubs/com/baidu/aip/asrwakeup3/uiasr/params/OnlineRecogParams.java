// Stand-in for the speech SDK's settings reader: that SDK is not served here.
package com.baidu.aip.asrwakeup3.uiasr.params;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** Reads the online recognition settings, stored under the recognizer's own key names. */
public class OnlineRecogParams {
    public Map<String, Object> fetch(SharedPreferences sp) {
        return new HashMap<String, Object>(sp.getAll());
    }
}
