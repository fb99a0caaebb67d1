// Stand-in for the speech SDK's listener: that SDK is not served here.
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Handler;

/** Passes recognizer events to a Handler: what is the status, obj the recognized text or null. */
public class MessageStatusRecogListener {
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_FINAL_RESULT = 4;

    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    public void onStatus(int status, String text) {
        handler.sendMessage(handler.obtainMessage(status, text));
    }
}
