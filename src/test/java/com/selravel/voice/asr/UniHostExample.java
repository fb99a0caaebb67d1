/*
 * Plays the host's side for a script of JS calls: each line names a module method, optionally
 * followed by JSON options, and the method is found by reflection and called with them and a
 * printing callback. Stored settings come from the settings property, permission requests are
 * answered as the permission property says, and pages started for a result are opened, read and
 * closed with their result passed back.
 */
package com.selravel.voice.asr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the uni-app host's part: mvn -q test -Dtest=UniHostExample -Djs=calls.txt
 * [-Dsettings='{"infile":"/tmp/speech.txt"}'] [-Dpermission=denied]. Each line of the js file is a
 * method name, then its JSON options where it takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            System.out.println("JS callback: " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("JS callback (kept alive): " + data);
        }
    };

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output, including the module's Log lines, to standard output.
        ShadowLog.stream = System.out;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestModule module = new TestModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(host).edit();
        for (Map.Entry<String, Object> setting : JSON.parseObject(System.getProperty("settings", "{}")).entrySet()) {
            // Every value is stored as a string, so a JSON true is stored as "true".
            settings.putString(setting.getKey(), String.valueOf(setting.getValue()));
        }
        settings.commit();
        ShadowActivity.PermissionsRequest answered = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("js")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Splits at the first run of whitespace only, so the JSON options may contain spaces.
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("JS calls: " + line.trim());
            // Methods without parameters get no options; a line without options passes null to
            // those that take them.
            Object returned = call(module, call[0], call.length > 1 ? JSON.parseObject(call[1]) : null);
            if (returned != null) {
                System.out.println("JS receives: " + returned);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request, so it is answered only
            // when a new one appears, compared by identity.
            if (request != null && request != answered) {
                answered = request;
                answer(host, module, request);
            }
            // Sentences are scheduled a second apart, so each line lets one more of them arrive
            // before the next call.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
                // Intents without a component, such as settings actions, are consumed but not
                // opened.
                if (started.intent.getComponent() != null) {
                    openPage(module, started);
                }
            }
        }
        shadowOf(getMainLooper()).runToEndOfTasks();
        module.destroy();
    }

    private Object call(TestModule module, String name, JSONObject options) throws Exception {
        for (Method method : TestModule.class.getMethods()) {
            // The first public method with the name and the annotation wins; overloads are not
            // told apart.
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                List<Object> args = new ArrayList<>();
                for (Class<?> type : method.getParameterTypes()) {
                    args.add(type == UniJSCallback.class ? callback : options);
                }
                return method.invoke(module, args.toArray());
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    private void answer(Activity host, TestModule module, ShadowActivity.PermissionsRequest request) {
        boolean granted = !"denied".equals(System.getProperty("permission"));
        System.out.println("Permission " + String.join(",", request.requestedPermissions) + (granted ? " granted" : " denied"));
        if (granted) {
            // The grant is recorded before the result is delivered, so a permission check inside
            // the handler sees it.
            shadowOf(host.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After a denial the module shows a dialog; its message is printed if it is still up.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog shown: " + shadowOf(dialog).getMessage());
        }
    }

    private void openPage(TestModule module, ShadowActivity.IntentForResult started) throws Exception {
        Class<? extends Activity> page = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, started.intent).setup();
        System.out.println("Page opened: " + page.getName());
        shadowOf(getMainLooper()).runToEndOfTasks();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The page's root view is taken to be a TextView, as in the recognition page.
        System.out.println("Page shows: " + ((android.widget.TextView) content.getChildAt(0)).getText());
        // Backing out finishes the page with its result, which is then forwarded as the host
        // would; destroy afterwards runs the page's onDestroy.
        controller.get().onBackPressed();
        module.onActivityResult(started.requestCode, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        controller.pause().stop().destroy();
    }
}
