/*
 * Exposes to uni-app JavaScript a speech recognizer, two sample methods and a launch of a native
 * recognition page. recogOnlineStart stores the call's options and callback, checks the
 * record-audio permission when asked, and starts a MyRecognizer whose parameters come from
 * SharedPreferences overlaid by the options. When the permission is missing,
 * onRequestPermissionsResult resumes that start after it is granted. Messages reach handleMsg
 * through a Handler, and those carrying a payload go to the stored callback with code 1001, after
 * the immediate 1000 reply. recogOnlineEnd releases the recognizer and replies 1002, and destroy
 * clears the shared options, callbacks and recognizer.
 */
package com.selravel.voice.asr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.uiasr.params.OnlineRecogParams;
import com.selravel.voice.asr.recog.ActivityOnlineRecog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.HashMap;
import java.util.Map;

public class TestModule extends UniDestroyableModule {
    String TAG = "TestModule";

    /**
     * Only the "recogOnline" key is used, so each start replaces the callback of the previous one.
     */
    private  Map<String, UniJSCallback> uniJSCallbackMap = new HashMap<>();

    /**
     * 识别控制器，使用MyRecognizer控制识别的流程
     */
    MyRecognizer recognizerOnline = null;

    /**
     * Options of the latest start that passed the isFinish check; handleMsg reads multiInvoke from
     * them and the permission callback restarts with them.
     */
    private JSONObject mParams = null;

    /**
     * 从SharedPreferences读取在线识别参数
     */
    Map<String, Object> fetchParams(Context context) {
        // Stored online recognition settings form the base that handleRecogOnline overlays with
        // the options from JavaScript.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return new OnlineRecogParams().fetch(sp);
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * module, and messages are handled on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleMsg(msg);
        }
    };

    private void handleMsg(Message msg) {
        // Messages without a payload are dropped. A missing or true multiInvoke keeps the callback
        // alive for further results, while false delivers a single result through a one-shot
        // invoke.
        if (msg.obj != null) {

            UniJSCallback uniJSCallback = uniJSCallbackMap.get("recogOnline");
            JSONObject ret = new JSONObject(2);
            ret.put("code", CODE_RESULT_RECOG);
            ret.put("result", msg.obj);
            // 是否只回调一次
            Boolean multiInvoke = mParams.getBoolean("multiInvoke");
            if (multiInvoke == null || multiInvoke) {
                uniJSCallback.invokeAndKeepAlive(ret);
            } else {
                uniJSCallback.invoke(ret);
            }
        }
    }
    public static int REQUEST_CODE = 1000; // 自定义的请求码


    /**
     * Runs on the UI thread and always replies {"code":"success"} when a callback is given.
     */
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    /**
     * Off the UI thread, and the object is returned straight to the JavaScript caller.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from REQUEST_CODE carrying a "respond" extra are handled here, by logging
        // them; everything else goes to the superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            String result = data.getStringExtra("respond");
            // 在这里处理返回的结果
            Log.e(TAG, "原生页面返回----" + result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        // Starting for a result needs an Activity, so the page opens only when the instance's
        // context is one.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), ActivityOnlineRecog.class);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }


    /**
     * Values sent in the "code" field so the JavaScript side can tell start, result and end
     * replies apart.
     */
    static final int CODE_RESULT_START = 1000;
    static final int CODE_RESULT_RECOG = 1001;
    static final int CODE_RESULT_END = 1002;

    /**
     * 启动在线识别
     */
    @UniJSMethod(uiThread = true)
    public void recogOnlineStart(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        // 按参数决定是否先检查录音权限
        if (null != jsonObject && null != mUniSDKInstance && mUniSDKInstance.getContext() instanceof Activity) {
            // getBoolean gives null for an absent key, and an absent checkPermRecordAudio is
            // treated as true. With null options or a non-Activity context the call does nothing
            // and no reply is sent.
            Boolean checkPermRecordAudio = jsonObject.getBoolean("checkPermRecordAudio");
            Boolean isFinish = jsonObject.getBoolean("isFinish");
            // isFinish=true turns this call into a stop, which replies 1002 instead of 1000.
            if (null != isFinish && isFinish) {
                //还是调用结束的方法---停止识别和释放Recognizer
                recogOnlineEnd(jsonObject, uniJSCallback);
                return;
            }
            // Saved before any permission request so that onRequestPermissionsResult can start
            // with the same options.
            mParams = jsonObject;
            Context context = mUniSDKInstance.getContext();
            if (checkPermRecordAudio == null || checkPermRecordAudio) {
                // When the permission is missing, the start waits for the grant, yet the 1000
                // reply below is still sent.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 如果没有权限，弹出请求权限对话框
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, CODE_PERM_RECORD_AUDIO);
                } else {
                    handleRecogOnline(context, mParams);
                }
            } else {
                handleRecogOnline(context, mParams);
            }
            uniJSCallbackMap.put("recogOnline", uniJSCallback);
            //返回识别开始的标志
            JSONObject data = new JSONObject(1);
            data.put("code", CODE_RESULT_START);
            uniJSCallback.invokeAndKeepAlive(data);
        }
    }

    /**
     * 结束在线识别
     */
    @UniJSMethod(uiThread = true)
    public void recogOnlineEnd(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        // Works even when nothing is running, and always replies 1002 on the given callback.
        recogOnlineFinished();
        //返回识别结束
        JSONObject data = new JSONObject(1);
        data.put("code", CODE_RESULT_END);
        uniJSCallback.invokeAndKeepAlive(data);
    }

    /**
     * 识别结束--释放MyRecognizer
     */
    private void recogOnlineFinished() {
        // Stop, cancel, then release, and the field is cleared, so repeated calls are no-ops.
        if (null != recognizerOnline) {
            recognizerOnline.stop();
            recognizerOnline.cancel();
            recognizerOnline.release();
            recognizerOnline = null;
        }
    }

    /**
     * 开启识别引擎
     */
    private void handleRecogOnline(Context context, JSONObject jsonObject) {
        String appId = jsonObject.getString("appId");
        String appKey = jsonObject.getString("appKey");
        String appSecret = jsonObject.getString("appSecret");
        Integer pid = jsonObject.getInteger("pid");
        Integer lmId = jsonObject.getInteger("lmId");
        Boolean enableLongSpeech = jsonObject.getBoolean("enableLongSpeech");
        Integer vadEndpointTimeout = jsonObject.getInteger("vadEndpointTimeout");
        String vad = jsonObject.getString("vad");
        String infile = jsonObject.getString("infile");
        // Any earlier recognizer is released first, so at most one exists at a time.
        recogOnlineFinished();
        recognizerOnline = new MyRecognizer(context, new MessageStatusRecogListener(handler));
        // Non-empty or non-null options overwrite the stored values under the engine's keys, for
        // example appKey becomes "key" and lmId becomes "lm_id"; a pid of 5 in the options
        // replaces any stored pid.
        Map<String, Object> params = fetchParams(context);
        Log.i(TAG, "设置的start输入参数：" + params);
        // 添加识别用户身份参数
        if (!TextUtils.isEmpty(appId)) {
            params.put("appid", appId);
        }
        if (!TextUtils.isEmpty(appKey)) {
            params.put("key", appKey);
        }
        if (!TextUtils.isEmpty(appSecret)) {
            params.put("secret", appSecret);
        }
        if (null != pid) {
            params.put("pid", pid);
        }
        if (null != lmId) {
            params.put("lm_id", lmId);
        }
        if (null != enableLongSpeech) {
            params.put("enable.long.speech", enableLongSpeech);
        }
        if (null != vadEndpointTimeout) {
            params.put("vad.endpoint-timeout", vadEndpointTimeout);
        }
        if (!TextUtils.isEmpty(vad)) {
            params.put("vad", vad);
        }
        if (!TextUtils.isEmpty(infile)) {
            params.put("infile", infile);
        }
        recognizerOnline.start(params);

    }

    //录音权限请求码
    static final int CODE_PERM_RECORD_AUDIO = 1;

    //请求权限结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_PERM_RECORD_AUDIO) {
            Context context = mUniSDKInstance.getContext();
            // 如果权限被授予，进行后续操作
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Grant resumes the start deferred in recogOnlineStart, using the saved mParams.
                handleRecogOnline(context, mParams);
            } else {
                // 注册权限被拒绝的提示框
                new AlertDialog.Builder(context)
                        .setMessage("请开启录音权限")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the dialog asks for the permission again with the
                                // same request code, which brings control back to this method.
                                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, CODE_PERM_RECORD_AUDIO);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void destroy() {
        // The callbacks are dropped, then the recognizer is released and its queued messages
        // are removed.
        mParams = null;
        uniJSCallbackMap.clear();
        uniJSCallbackMap = null;
        recogOnlineFinished();
        // Clearing queued messages keeps handleMsg from running after the options and callbacks
        // are gone.
        handler.removeCallbacksAndMessages(null);
    }
}
