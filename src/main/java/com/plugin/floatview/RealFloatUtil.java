/*
 * Shows, refreshes and removes a single overlay window drawn over other apps, built from a layout
 * and filled from a JSON object of texts. showFloatView inflates the view once, then fills and
 * styles it through setText and applyStyle, and adds it to the window manager at the top-end
 * corner, offset by the stored margins. Later calls only refresh the texts, listeners and style of
 * that same view. hideFloatView removes the view and clears the field, so the next show builds a
 * new one. Click handlers forward to callbacks held on the instance and read them at click time,
 * so callbacks may be set before or after showing.
 */
package com.plugin.floatview;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

public class RealFloatUtil {
    /**
     * Shared instance made by getInstance; it keeps the Context passed on the first call, and
     * contexts passed on later calls are ignored.
     */
    private static RealFloatUtil singleton;

    private Context mContext;

    /**
     * Overlay currently added to the window manager, or null when none is shown; showFloatView and
     * hideFloatView branch on it to inflate and add, refresh, or remove.
     */
    private View floatView;
    private View.OnClickListener rightBtnCallback;
    private View.OnClickListener leftBtnCallback;
    private View.OnClickListener countDownFrameCallback;
    /**
     * Pixel offsets from the top and end edges; they are read only when the view is first added,
     * so margin must be called before that first showFloatView.
     */
    private int marginTop;
    private int marginRight;

    /**
     * Public style fields that applyStyle copies onto the view each time texts are set: colors are
     * ARGB ints, text sizes go to setTextSize in scaled units, and corner values are dp converted
     * in roundRect.
     */
    public int titleTextColor = 0XFFFFFFFF;
    public int titleTextSize = 25;

    public int countDownTextColor = 0XFFFFFFFF;
    public int countDownTextSize = 14;

    public int buttonTextColor = 0XFF000000;
    public int buttonTextBackgroundColor = 0XFFFFFFFF;
    public int buttonRoundCorner = 5;
    public int buttonTextSize = 14;

    public int roundCorner = 10;
    /**
     * The alpha byte 0x4C (76 of 255) makes the panel background about 30% opaque black.
     */
    public int backgroundColor = 0X4C000000;


    public void setLeftBtnCallback(View.OnClickListener leftBtnCallback) {
        this.leftBtnCallback = leftBtnCallback;
    }

    public void setRightBtnCallback(View.OnClickListener rightBtnCallback) {
        this.rightBtnCallback = rightBtnCallback;
    }

    public void setCountDownFrameCallback(View.OnClickListener countDownFrameCallback) {
        this.countDownFrameCallback = countDownFrameCallback;
    }

    /*
     * 构造方法
     * */
    public RealFloatUtil(Context mContext) {
        this.mContext = mContext;
    }
    /*
     * 获取单例
     * */
    public static RealFloatUtil getInstance(Context mContext){
        // Double-checked creation: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both passed the outer test from each building one.
        if (singleton == null){
            synchronized (RealFloatUtil.class){      //同步代码块
                if (singleton == null){             //再次检查
                    singleton = new RealFloatUtil(mContext);
                }
            }
        }
        return singleton;
    }

    public void margin(int top, int right) {
        this.marginTop = top;
        this.marginRight = right;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * 测试用：以默认文案显示悬浮窗
     */
    public void showFloatViewNoParams() {
        // Demo content; any failure is only printed, and the key "countDownTexEnd" matches the one
        // showFloatView reads.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", "您所办理的业务是否已经完成？");
            jsonObject.put("countDownText", "倒计时：" + 10 + "s");
            jsonObject.put("leftButtonText", "取消");
            jsonObject.put("countDownTextSecond", "" + 10);
            jsonObject.put("countDownTexEnd", "后跳转哈哈哈");
            jsonObject.put("rightButtonText", "　确定　");
            showFloatView(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示悬浮窗
     */
    public void showFloatView(JSONObject jsonObject) {
        // Returns without effect on null input or when there is no context.
        if (jsonObject == null) return;
        Context context = getContext();
        if (context == null) return;
        String title = "";
        String countDownText = "";
        String leftButtonText = "";
        String rightButtonText = "";
        boolean onlyShowCountDown = false;
        String countDownTextSecond = "";
        String countDownTextEnd = "";
        // fastjson's getString yields null for a missing key, so absent texts end up null, while
        // getBooleanValue gives false for a missing flag.
        try {
            title = jsonObject.getString("title");
            countDownText = jsonObject.getString("countDownText");
            leftButtonText = jsonObject.getString("leftButtonText");
            rightButtonText = jsonObject.getString("rightButtonText");
            onlyShowCountDown = jsonObject.getBooleanValue("onlyShowCountDown");
            countDownTextSecond = jsonObject.getString("countDownTextSecond");
            countDownTextEnd = jsonObject.getString("countDownTexEnd");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A view already shown is reused: only texts, listeners and style change, and its position
        // stays as when it was added.
        if (null != floatView) {
            setText(title, countDownText, leftButtonText, rightButtonText, onlyShowCountDown, countDownTextSecond, countDownTextEnd);
        } else {
            floatView = LayoutInflater.from(context).inflate(R.layout.layout_float_zlb, null, false);
            setText(title, countDownText, leftButtonText, rightButtonText, onlyShowCountDown, countDownTextSecond, countDownTextEnd);
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Adding this window type needs the draw-over-apps permission that checkPermission
            // sends the user to grant.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            layoutParams.format = PixelFormat.RGBA_8888;
            // Not focusable, so key input stays with the window underneath while the panel's
            // buttons still receive touches.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With TOP|END gravity, x counts inward from the end edge and y down from the top:
            // margins right=20, top=100 put the panel's top-right corner 20 px in from the edge
            // and 100 px down.
            layoutParams.gravity = Gravity.TOP | Gravity.END;
            layoutParams.x = marginRight;
            layoutParams.y = marginTop;
            windowManager.addView(floatView, layoutParams);
        }
    }

    /**
     * 悬浮窗权限申请
     */
    public void checkPermission(){
        // Before API 23 the permission is granted at install, so nothing happens; otherwise the
        // settings page for this package opens only if it is not yet granted, and no result is
        // reported back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(mContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            }
        }
    }
    /*
     * 改变文字
     * */
    private void setText(String title, String countDownText, String leftButtonText, String rightButtonText, boolean onlyShowCountDown, String countDownTextSecond, String countDownTextEnd) {
        // onlyShowCountDown shows the llBig frame and hides llSmall, otherwise the reverse; the
        // listeners are replaced on every call, so repeated calls do not stack handlers.
        if (null == floatView) return;
        floatView.findViewById(R.id.llSmall).setVisibility(onlyShowCountDown ? View.GONE : View.VISIBLE);
        View bigView = floatView.findViewById(R.id.llBig);
        bigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != countDownFrameCallback) {
                    countDownFrameCallback.onClick(v);
                }
            }
        });
        bigView.setVisibility(onlyShowCountDown ? View.VISIBLE : View.GONE);
        ((TextView) floatView.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) floatView.findViewById(R.id.tvCountDown)).setText(countDownText);
        ((TextView) floatView.findViewById(R.id.tvCountDown2)).setText(countDownTextSecond);
        ((TextView) floatView.findViewById(R.id.tvCountDownEnd)).setText(countDownTextEnd);
        TextView leftBtn = floatView.findViewById(R.id.btnLeft);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != leftBtnCallback) {
                    leftBtnCallback.onClick(v);
                }
            }
        });
        leftBtn.setText(leftButtonText);
        TextView rightBtn = floatView.findViewById(R.id.btnRight);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != rightBtnCallback) {
                    rightBtnCallback.onClick(v);
                }
            }
        });
        rightBtn.setText(rightButtonText);
        // Styles are applied again on each call, so changes to the public fields show on the next
        // showFloatView.
        applyStyle();
    }

    /*
     * 应用公开的样式字段
     * */
    private void applyStyle() {
        // Relies on floatView being non-null, which holds because setText calls this only after
        // its own null check.
        floatView.setBackground(roundRect(backgroundColor, roundCorner));
        TextView title = floatView.findViewById(R.id.tvTitle);
        title.setTextColor(titleTextColor);
        title.setTextSize(titleTextSize);
        // All three count-down texts share one color and one size.
        for (int id : new int[]{R.id.tvCountDown, R.id.tvCountDown2, R.id.tvCountDownEnd}) {
            ((TextView) floatView.findViewById(id)).setTextColor(countDownTextColor);
            ((TextView) floatView.findViewById(id)).setTextSize(countDownTextSize);
        }
        for (int id : new int[]{R.id.btnLeft, R.id.btnRight}) {
            TextView button = floatView.findViewById(id);
            button.setTextColor(buttonTextColor);
            button.setTextSize(buttonTextSize);
            button.setBackground(roundRect(buttonTextBackgroundColor, buttonRoundCorner));
        }
    }

    private GradientDrawable roundRect(int color, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Converts dp to pixels through the screen density: a corner of 10 on a density-3 screen
        // gives a 30 px radius.
        drawable.setCornerRadius(cornerDp * getContext().getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * 取消倒计时窗
     */
    public void hideFloatView() {
        // Does nothing when no view is shown; clearing the field makes the next show inflate a
        // fresh view and place it with the current margins.
        if (null != floatView) {
            WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    public void test(){
        Toast.makeText(getContext(), "test success", Toast.LENGTH_SHORT).show();
    }
}
