/*
 * Checks the floating overlay helper under Robolectric: where showFloatView places the overlay,
 * which of its two layouts and texts it shows, and how repeated shows, hiding, styling, click
 * callbacks, the overlay permission check and the toast behave. Each test starts from a fresh
 * singleton bound to its own activity, and overlays are picked from the shadow window manager's
 * views by their window type, so the activity's own window is never counted.
 */
package com.plugin.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealFloatUtilTest {
    /**
     * The small layout: onlyShowCountDown false keeps llSmall visible and llBig gone.
     */
    private static final String SMALL = "{\"title\":\"T\",\"countDownText\":\"C\",\"leftButtonText\":\"L\",\"rightButtonText\":\"R\","
            + "\"onlyShowCountDown\":false,\"countDownTextSecond\":\"5\",\"countDownTexEnd\":\"E\"}";
    /**
     * Flips onlyShowCountDown to true (the only "false" in SMALL) and the count-down seconds from
     * 5 to 4, so a following show must switch to llBig and show "4".
     */
    private static final String BIG = SMALL.replace("false", "true").replace("\"5\"", "\"4\"");

    private Activity activity;
    private RealFloatUtil floatUtil;

    @Before
    public void setUp() throws Exception {
        // The singleton is a private static field; clearing it makes getInstance build a new
        // instance for this test's activity instead of keeping one bound to an earlier test's
        // activity.
        Field singleton = RealFloatUtil.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        floatUtil = RealFloatUtil.getInstance(activity);
    }

    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /**
     * Fails unless exactly one overlay is attached, so a show that adds a second window instead of
     * reusing the first is caught.
     */
    private View overlay() {
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    /**
     * Also used for buttons, which are TextViews.
     */
    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    @Test
    public void showFloatViewAddsTheOverlayAtTheTopRight() {
        // Null params must add no overlay at all.
        floatUtil.showFloatView(null);
        assertTrue(overlays().isEmpty());
        floatUtil.margin(100, 20);
        floatUtil.showFloatView(JSON.parseObject(SMALL));
        View overlay = overlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.END, params.gravity);
        // margin(100, 20) sets y to 100 and x to 20, measured from the top and right edges under
        // TOP|END gravity.
        assertEquals(20, params.x);
        assertEquals(100, params.y);
        assertEquals("T C L R", text(overlay, R.id.tvTitle) + " " + text(overlay, R.id.tvCountDown) + " "
                + text(overlay, R.id.btnLeft) + " " + text(overlay, R.id.btnRight));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.llSmall).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.llBig).getVisibility());
    }

    @Test
    public void showingAgainChangesTextsInPlace() {
        floatUtil.showFloatView(JSON.parseObject(SMALL));
        // The second show must reuse the one overlay: overlay() would fail on two.
        floatUtil.showFloatView(JSON.parseObject(BIG));
        View overlay = overlay();
        assertEquals(View.GONE, overlay.findViewById(R.id.llSmall).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.llBig).getVisibility());
        // tvCountDown2 carries the seconds ("4") and tvCountDownEnd the closing text ("E").
        assertEquals("4E", text(overlay, R.id.tvCountDown2) + text(overlay, R.id.tvCountDownEnd));
    }

    @Test
    public void showFloatViewNoParamsShowsDefaultTexts() {
        floatUtil.showFloatViewNoParams();
        View overlay = overlay();
        assertEquals("您所办理的业务是否已经完成？", text(overlay, R.id.tvTitle));
        // The default seconds text and end text, read together from the two views.
        assertEquals("10后跳转哈哈哈", text(overlay, R.id.tvCountDown2) + text(overlay, R.id.tvCountDownEnd));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.llSmall).getVisibility());
    }

    @Test
    public void clicksCallTheCallbacksSetAfterShowing() {
        // The callbacks are set after the overlay is built, so the click listeners must look the
        // callbacks up when clicked rather than when shown.
        floatUtil.showFloatView(JSON.parseObject(SMALL));
        List<String> clicked = new ArrayList<>();
        floatUtil.setLeftBtnCallback(v -> clicked.add("left"));
        floatUtil.setRightBtnCallback(v -> clicked.add("right"));
        floatUtil.setCountDownFrameCallback(v -> clicked.add("frame"));
        View overlay = overlay();
        overlay.findViewById(R.id.btnLeft).performClick();
        overlay.findViewById(R.id.btnRight).performClick();
        overlay.findViewById(R.id.llBig).performClick();
        assertEquals(List.of("left", "right", "frame"), clicked);
    }

    @Test
    public void styleFieldsShowOnTheOverlay() {
        // The style fields are public and set before showFloatView, which is when the test expects
        // them applied.
        floatUtil.titleTextColor = 0xFFFF0000;
        floatUtil.countDownTextColor = 0xFF00FF00;
        floatUtil.buttonTextColor = 0xFF0000FF;
        floatUtil.buttonTextBackgroundColor = 0xFFFFFF00;
        floatUtil.backgroundColor = 0xFF123456;
        floatUtil.showFloatView(JSON.parseObject(SMALL));
        View overlay = overlay();
        assertEquals(0xFFFF0000, ((TextView) overlay.findViewById(R.id.tvTitle)).getCurrentTextColor());
        assertEquals(0xFF00FF00, ((TextView) overlay.findViewById(R.id.tvCountDownEnd)).getCurrentTextColor());
        TextView button = overlay.findViewById(R.id.btnRight);
        assertEquals(0xFF0000FF, button.getCurrentTextColor());
        // Button and overlay backgrounds must be GradientDrawables carrying the set fill colour;
        // the casts fail otherwise.
        assertEquals(0xFFFFFF00, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF123456, ((GradientDrawable) overlay.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void hideFloatViewRemovesTheOverlayAndTheNextShowAddsItAnew() {
        floatUtil.showFloatView(JSON.parseObject(SMALL));
        View first = overlay();
        floatUtil.hideFloatView();
        assertTrue(overlays().isEmpty());
        floatUtil.showFloatView(JSON.parseObject(SMALL));
        // Compares identity: after hideFloatView a show must build a new view rather than reattach
        // the old one.
        assertTrue(first != overlay());
    }

    @Test
    public void checkPermissionOpensTheOverlaySettingsOnlyWithoutPermission() {
        // With overlay permission granted nothing is started; without it, checkPermission must
        // open the manage-overlay settings for this app's package URI.
        ShadowSettings.setCanDrawOverlays(true);
        floatUtil.checkPermission();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(false);
        floatUtil.checkPermission();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void testShowsToast() {
        floatUtil.test();
        assertEquals("test success", ShadowToast.getTextOfLatestToast());
    }
}
