/*
 * Tests the module's JS-callable methods: recognition start and end, permission handling, the
 * native recognition page and destroy, with speech given as lines of a temporary text file whose
 * path is put in the infile option. Every callback delivery is recorded in received, with invoke
 * marked by a "last " prefix, so both the order of messages and whether the callback was closed
 * can be asserted. Results are scheduled on the main looper, so tests run it with runAll or
 * idleFor before checking.
 */
package com.selravel.voice.asr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selravel.voice.asr.recog.ActivityOnlineRecog;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    /**
     * Messages the module sends when recognition starts and ends; result builds the one sent for
     * each sentence.
     */
    private static final String START = "{\"code\":1000}";
    private static final String END = "{\"code\":1002}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> received = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            received.add("last " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            received.add(String.valueOf(data));
        }
    };
    private Activity host;
    private TestModule module;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new TestModule();
        // Gives the module the host activity as its context, as the host would before any call.
        module.mUniSDKInstance = new UniSDKInstance(host);
    }

    private String speech(String... lines) throws Exception {
        File file = folder.newFile();
        // Each string becomes one line of the file, written in UTF-8 by Files.write.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    private void start(String options, String infile) {
        JSONObject json = JSON.parseObject(options);
        // A null infile is stored as a null value, which the unreadable-speech test relies on.
        json.put("infile", infile);
        module.recogOnlineStart(json, callback);
    }

    private static String result(String text) {
        return "{\"result\":\"" + text + "\",\"code\":1001}";
    }

    private void runAll() {
        // Runs every queued main-looper task, including delayed ones, so all scheduled results
        // arrive.
        shadowOf(getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void testAsyncFuncCallsBackSuccess() {
        module.testAsyncFunc(new JSONObject(), callback);
        assertEquals(Arrays.asList("last {\"code\":\"success\"}"), received);
    }

    @Test
    public void testSyncFuncReturnsSuccess() {
        assertEquals("{\"code\":\"success\"}", module.testSyncFunc().toJSONString());
    }

    @Test
    public void recogOnlineStartSendsStartThenEachRecognizedLine() throws Exception {
        // The second start must cancel the first, so "旧" never arrives; both starts still send
        // START.
        start("{\"checkPermRecordAudio\":false}", speech("旧"));
        // Long speech keeps every non-empty line; the blank line gives no result.
        start("{\"checkPermRecordAudio\":false,\"enableLongSpeech\":true}", speech("一", "", "二"));
        runAll();
        assertEquals(Arrays.asList(START, START, result("一"), result("二")), received);
    }

    @Test
    public void unreadableSpeechGivesNoResult() {
        // An infile that cannot be read leaves START as the only message, with no result or error
        // on the callback.
        start("{\"checkPermRecordAudio\":false}", null);
        runAll();
        assertEquals(Arrays.asList(START), received);
    }

    @Test
    public void multiInvokeFalseEndsTheCallbackWithTheFirstResult() throws Exception {
        // With multiInvoke false the result goes through invoke, which closes the callback.
        start("{\"checkPermRecordAudio\":false,\"multiInvoke\":false}", speech("一"));
        runAll();
        assertEquals(Arrays.asList(START, "last " + result("一")), received);
    }

    @Test
    public void jsOptionOverridesStoredSettingOnlyWhenGiven() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("infile", speech("stored")).commit();
        start("{\"checkPermRecordAudio\":false}", speech("js"));
        runAll();
        // An empty infile counts as not given, so the stored path is used.
        start("{\"checkPermRecordAudio\":false}", "");
        runAll();
        assertEquals(Arrays.asList(START, result("js"), START, result("stored")), received);
    }

    @Test
    public void recordPermissionIsAskedForAndGrantedStartsRecognition() throws Exception {
        // Without checkPermRecordAudio false, start first asks for RECORD_AUDIO and sends START,
        // but recognition waits for the grant.
        start("{}", speech("一"));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        runAll();
        assertEquals(Arrays.asList(START), received);

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant itself starts recognition; no second START is sent.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        runAll();
        assertEquals(Arrays.asList(START, result("一")), received);
    }

    @Test
    public void deniedPermissionShowsDialogWhoseOkAsksAgain() throws Exception {
        start("{}", speech("一"));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // A denial shows a dialog, and its positive button must issue a fresh permission request
        // without starting recognition.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请开启录音权限", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runAll();
        assertNotSame(request, shadowOf(host).getLastRequestedPermission());
        assertEquals(Arrays.asList(START), received);
    }

    @Test
    public void endCallsStopRecognition() throws Exception {
        start("{\"checkPermRecordAudio\":false,\"enableLongSpeech\":true}", speech("一", "二"));
        // One second lets exactly the first sentence arrive, since sentences are scheduled a
        // second apart.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // recogOnlineEnd sends END and stops the pending second sentence.
        module.recogOnlineEnd(new JSONObject(), callback);
        runAll();
        start("{\"checkPermRecordAudio\":false,\"enableLongSpeech\":true}", speech("三", "四"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // isFinish true on recogOnlineStart ends recognition the same way.
        module.recogOnlineStart(JSON.parseObject("{\"isFinish\":true}"), callback);
        runAll();
        assertEquals(Arrays.asList(START, result("一"), END, START, result("三"), END), received);
    }

    @Test
    public void gotoNativePageRecognizesAndReturnsTheLastText() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host).edit()
                .putString("infile", speech("一", "二")).putBoolean("enable.long.speech", true).commit();
        // The page reads the stored settings, so infile and long speech are stored rather than
        // passed from JS.
        module.gotoNativePage();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ActivityOnlineRecog.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ActivityOnlineRecog> page = Robolectric.buildActivity(ActivityOnlineRecog.class, started.intent).setup();
        runAll();
        TextView shown = (TextView) ((android.view.ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("一\n二\n", shown.getText().toString());
        page.get().onBackPressed();
        // Hands the page's OK result to the module as the host would; the module logs the returned
        // last sentence.
        module.onActivityResult(started.requestCode, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        page.pause().stop().destroy();
        // A cancelled result with no Intent must be handled without failing.
        module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogsForTag("TestModule").stream().anyMatch(log -> log.msg.equals("原生页面返回----二")));
    }

    @Test
    public void destroyReleasesTheRecognizer() throws Exception {
        start("{\"checkPermRecordAudio\":false}", speech("一"));
        // Queues a final-result message (what 4, the listener's STATUS_FINAL_RESULT) directly;
        // destroy must drop it and the pending recognizer result.
        module.handler.sendMessage(module.handler.obtainMessage(4, "二"));
        module.destroy();
        runAll();
        assertEquals(Arrays.asList(START), received);
    }
}
