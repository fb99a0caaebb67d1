/*
 * Runs online speech recognition while the page is open, appending each recognized sentence to a
 * full-screen TextView and keeping the newest one as the page's result. The recognizer's listener
 * turns its events into messages on handler, so txtResult must exist before start is called;
 * onDestroy releases the recognizer.
 */
package com.selravel.voice.asr.recog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.uiasr.params.OnlineRecogParams;

/**
 * 原生在线识别页面：shows each recognized text and hands the latest back in the "respond" extra.
 */
public class ActivityOnlineRecog extends Activity {
    private MyRecognizer myRecognizer;
    private TextView txtResult;

    /**
     * Status messages without text (finish, error) are skipped; each sentence replaces the result
     * Intent, so the caller gets only the last one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                txtResult.append(msg.obj + "\n");
                setResult(RESULT_OK, new Intent().putExtra("respond", msg.obj.toString()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtResult = new TextView(this);
        setContentView(txtResult);
        // Returns OK with no extra if the page closes before any sentence arrives.
        setResult(RESULT_OK, new Intent());
        myRecognizer = new MyRecognizer(this, new MessageStatusRecogListener(handler));
        myRecognizer.start(new OnlineRecogParams().fetch(PreferenceManager.getDefaultSharedPreferences(this)));
    }

    @Override
    protected void onDestroy() {
        myRecognizer.release();
        super.onDestroy();
    }
}
