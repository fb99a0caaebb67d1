/*
 * Shows the floating overlay once with the JSON file named by the float system property, prints
 * where it sits and what each part shows, clicks its buttons and frame, then hides it. Margin and
 * callbacks are set before showFloatView, and the overlay is taken from the views the shadow
 * window manager has recorded.
 */
package com.plugin.floatview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Does a caller's part: mvn -q test -Dtest=FloatViewExample -Dfloat=float.json */
@RunWith(RobolectricTestRunner.class)
public class FloatViewExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RealFloatUtil floatUtil = RealFloatUtil.getInstance(activity);
        // The first value becomes the overlay's y from the top and the second its x from the right
        // edge under TOP|END gravity.
        floatUtil.margin(100, 20);
        floatUtil.setLeftBtnCallback(v -> System.out.println("left button callback"));
        floatUtil.setRightBtnCallback(v -> System.out.println("right button callback"));
        floatUtil.setCountDownFrameCallback(v -> System.out.println("count-down frame callback"));
        // Paths.get throws if the float property is unset; the bytes are decoded as UTF-8 before
        // fastjson parses them.
        floatUtil.showFloatView(JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("float"))), "UTF-8")));
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        // The overlay is the last view added, after the activity's own window.
        View overlay = views.get(views.size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        System.out.println("overlay at the top right: " + (params.gravity == (Gravity.TOP | Gravity.END)) + ", "
                + params.y + " px from the top, " + params.x + " px from the right");
        // isShown is false when the view or any ancestor is not visible; buttons are TextViews, so
        // their labels print too.
        for (int id : new int[]{R.id.llSmall, R.id.tvTitle, R.id.tvCountDown, R.id.btnLeft, R.id.btnRight, R.id.llBig, R.id.tvCountDown2, R.id.tvCountDownEnd}) {
            View view = overlay.findViewById(id);
            System.out.println(overlay.getResources().getResourceEntryName(id) + (view.isShown() ? " shown" : " hidden")
                    + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
        }
        overlay.findViewById(R.id.btnLeft).performClick();
        overlay.findViewById(R.id.btnRight).performClick();
        overlay.findViewById(R.id.llBig).performClick();
        floatUtil.hideFloatView();
        // Prints false once hideFloatView has removed the view from the window manager.
        System.out.println("overlay left after hideFloatView: " + windowManager.getViews().contains(overlay));
    }
}
