/*
 * Sizes and places activity windows from display metrics, and converts dip values and screen
 * fractions to pixels. It also formats epoch seconds as date text and makes an activity
 * translucent through hidden Activity methods. setWindowDisplayMode and setLoginWindowDisplayMode
 * share one sizing scheme and differ only in how the content height becomes pixels.
 */
package com.zenrotor.sdkmaster.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MetricUtil {
    /**
     * whether need adjust sys density
     */
    private static final boolean DISABLE_DENSITY_ADJUSTMENT = true;

    private static float getDpiLevel(float density) {
        if (density <= 0.75) {
            return 4;
        } else if (density <= 1) {
            return 3;
        } else if (density <= 1.5) {
            return 2;
        } else if (density <= 2) {
            return 1.5f;
        } else if (density <= 3) {
            return 3;
        } else {
            return 0.75f;
        }
    }

    /**
     * return the value truncated to int
     */
    public static int getDip(Context context, float value) {
        // The context is ignored. The cast truncates toward zero, so 2.9 gives 2 and -1.7 gives
        // -1.
        return (int) value;
    }

    /**
     * get pixel by percent
     */
    public static int getWidthPercent(Context context, float percent) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // percent is a fraction of the screen. 0.5 of a 1080 px width gives 540, with any
        // remainder truncated.
        return (int) (width * percent);
    }

    public static int getHeightPercent(Context context, float percent) {
        int height =
                context.getResources().getDisplayMetrics().heightPixels;
        return (int) (height * percent);
    }

    /**
     * return adaptive title bar height
     */
    public static int getAdaptiveTitleBarHeight(Context context, float percent) {
        int adaptiveHeight =
                getHeightPercent(context, percent);
        // The bar never goes below 48 dp. At density 3 with a 1920 px height, percent 0.05 gives
        // 96 px, so 144 px is returned.
        return Math.max(dip2px(context, 48), adaptiveHeight);
    }

    /**
     * transfer dip value to pixel
     */
    public static int dip2px(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive results to the nearest pixel. 11 dp at density 1.5 is 16.5,
        // which gives 17.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * 设置容器窗口的参数显示大小
     *
     * @param activity
     * @param bodyHeightDip 内容高度
     * @param heightScale   高度在与屏幕的缩放比例 如果需要全屏则传1
     * @param widthScale    宽度在与屏幕的缩放比例 如果需要全屏则传1
     * @param heightContdition 为1时窗口置顶
     */
    public static void setWindowDisplayMode(Activity activity, int bodyHeightDip, float heightScale, float widthScale, int heightContdition) {
        activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;

        WindowManager.LayoutParams windowLayoutParams = activity.getWindow().getAttributes();


        //设置大小
        if (h_screen < w_screen) {
            int heightPx = dip2px(activity, bodyHeightDip);
            if (heightPx >= h_screen) {
                windowLayoutParams.height = (int) (h_screen * heightScale);
            } else {
                windowLayoutParams.height = heightPx;
            }
            windowLayoutParams.width = (int) (h_screen * widthScale);
        } else {

            // In portrait the body height is tested against the screen width, and the fallback
            // still scales the screen height.
            int heightPx = dip2px(activity, bodyHeightDip);

            if (heightPx >= w_screen) {
                windowLayoutParams.height = (int) (h_screen * heightScale);
            } else {
                windowLayoutParams.height = heightPx;
            }
            windowLayoutParams.width = (int) (w_screen * widthScale);
        }

        // The window is fully opaque and nothing behind it is dimmed.
        windowLayoutParams.alpha = 1f;
        windowLayoutParams.dimAmount = 0.0f;

        // The edited params take effect only once they are passed back to the window here.
        activity.getWindow().setAttributes(windowLayoutParams);
        // Any other value leaves the window's gravity unchanged.
        if (heightContdition == 1) {
            activity.getWindow().setGravity(Gravity.TOP);
        }
    }


    public static void setLoginWindowDisplayMode(Activity activity, int bodyHeightDip, float heightScale, float widthScale, int heightContdition) {
        activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;

        WindowManager.LayoutParams windowLayoutParams = activity.getWindow().getAttributes();


        //设置大小
        if (h_screen < w_screen) {
            // dip is turned into px with a fixed factor of 3, whatever the device density. 300
            // gives 900 px.
            int heightPx = (int) (bodyHeightDip * 3 + 0.5);
            if (heightPx >= h_screen) {
                windowLayoutParams.height = (int) (h_screen * heightScale);
            } else {
                windowLayoutParams.height = heightPx;
            }
            windowLayoutParams.width = (int) (h_screen * widthScale);
        } else {

            int heightPx = (int) (bodyHeightDip * 3 + 0.5);

            if (heightPx >= w_screen) {
                windowLayoutParams.height = (int) (h_screen * heightScale);
            } else {
                windowLayoutParams.height = heightPx;
            }
            windowLayoutParams.width = (int) (w_screen * widthScale);
        }


        windowLayoutParams.alpha = 1f;
        windowLayoutParams.dimAmount = 0.0f;

        activity.getWindow().setAttributes(windowLayoutParams);
        if (heightContdition == 1) {
            activity.getWindow().setGravity(Gravity.TOP);
        }
    }


    public static String timeStamp2Date(String seconds, String format) {
        // The literal text "null" is treated like a missing value.
        if (seconds == null || seconds.isEmpty() || seconds.equals("null")) {
            return "";
        }

        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Appending "000" turns seconds into milliseconds as text, so "86400" becomes 86400000.
        // Non-numeric input throws NumberFormatException. Output uses the default time zone and
        // locale.
        return sdf.format(new Date(Long.valueOf(seconds + "000")));
    }

    /**
     * 设置Activity的背景为透明
     * 通过反射调用隐藏api getActivityOptions() 和 convertToTranslucent
     *
     * @param act
     */
    public static void translucentActivity(Activity act) {
        // Every reflection failure is caught and printed. Where these hidden methods are absent,
        // the activity keeps only the cleared backgrounds.
        try {
            //清除窗口和DecorView的背景
            act.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            act.getWindow().getDecorView().setBackground(null);
            //第一步：先通过反射调用Activity的getActivityOptions()方法来获取到这一个ActivityOptions对象
            Method method = Activity.class.getDeclaredMethod("getActivityOptions");
            method.setAccessible(true);//隐藏api，需要设置成可访问
            Object options = method.invoke(act);


            //第二步：再通过反射调用的Activity的convertToTranslucent
            final Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The loop keeps the last nested class whose name contains the text.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // No listener is passed, and the options from the first step are handed on.
            convertToTranslucent.invoke(act, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


}
