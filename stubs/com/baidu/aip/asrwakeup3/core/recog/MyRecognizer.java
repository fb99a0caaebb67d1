// Stand-in for the speech SDK's online recognizer: neither its cloud service nor a microphone can
// be reached here, so the UTF-8 text file named by "infile" stands in for the recorded speech.
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each non-empty line of infile is one sentence and gives one result, one a second. */
public class MyRecognizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MessageStatusRecogListener listener;

    public MyRecognizer(Context context, MessageStatusRecogListener listener) {
        this.listener = listener;
    }

    public void start(Map<String, Object> params) {
        stop();
        List<String> sentences = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(String.valueOf(params.get("infile"))), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    sentences.add(line.trim());
                }
            }
        } catch (Exception e) {
            listener.onStatus(MessageStatusRecogListener.STATUS_ERROR, null);
            return;
        }
        // Without long speech, recognition ends after the first sentence.
        if (!Boolean.parseBoolean(String.valueOf(params.get("enable.long.speech"))) && sentences.size() > 1) {
            sentences = sentences.subList(0, 1);
        }
        long delay = 0;
        for (String sentence : sentences) {
            delay += 1000;
            handler.postDelayed(() -> listener.onStatus(MessageStatusRecogListener.STATUS_FINAL_RESULT, sentence), delay);
        }
        handler.postDelayed(() -> listener.onStatus(MessageStatusRecogListener.STATUS_FINISHED, null), delay);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void cancel() {
        stop();
    }

    public void release() {
        stop();
    }
}
