/*
 * Builds the float ball and its one-item menu as a view tree laid over the whole decor view of the
 * game's activity. show attaches the tree, registers the push receiver on the application context
 * and starts MasterWSClientService; recycle undoes all three. Both are guarded by whether the tree
 * is attached, so repeated calls do nothing. The ball toggles the menu, the menu item collapses it
 * and then calls the listener, and the dot setters only switch visibility, so they work whether or
 * not the ball is shown.
 */
package com.zenrotor.sdkmaster.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrotor.sdkmaster.utils.MasterWSClientService;

/**
 * The float ball over the game's activity. A tap opens its menu (用户中心); red dots mark unread
 * messages ({@link #setWSIMTips}) and unused coupons ({@link #setCpTips}). While it shows, the
 * push service runs and each pushed message ({@code com.xdw.ddm.mascontent}) lights the message dot.
 */
public class ToolBar {
    public interface OnToolBarUserCenterListener {
        void onUserCenter();
    }

    private final Activity activity;
    private final FrameLayout root;
    private final TextView ball;
    private final TextView userCenter;
    private final View msgDot, cpDot, menuMsgDot;
    private OnToolBarUserCenterListener listener;
    /**
     * A received push only turns the message dots on; in this class only setWSIMTips(false) turns
     * them off again.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setWSIMTips(true);
        }
    };

    /** @param side 1: the ball sits on the left edge, otherwise on the right. */
    public ToolBar(Activity activity, int side) {
        this.activity = activity;
        // Example: side 1 gives LEFT|CENTER_VERTICAL, and 0, 2 or any other value gives
        // RIGHT|CENTER_VERTICAL.
        int gravity = (side == 1 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        root = new FrameLayout(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ballBox = new FrameLayout(activity);
        ball = new TextView(activity);
        ball.setText("SDK");
        ball.setTextColor(Color.WHITE);
        ball.setGravity(Gravity.CENTER);
        ball.setBackground(shape(Color.rgb(0x33, 0x66, 0xCC), true));
        ballBox.addView(ball, new FrameLayout.LayoutParams(dp(44), dp(44)));
        // The tags let these views be looked up by tag.
        ball.setTag("float_ball");
        // The message dot sits at the ball's top right and the coupon dot at its top left; both
        // start hidden.
        msgDot = dot(ballBox, Gravity.TOP | Gravity.RIGHT);
        msgDot.setTag("wsim_dot");
        cpDot = dot(ballBox, Gravity.TOP | Gravity.LEFT);
        cpDot.setTag("cp_dot");
        FrameLayout menuBox = new FrameLayout(activity);
        userCenter = new TextView(activity);
        userCenter.setText("用户中心");
        userCenter.setTextColor(Color.WHITE);
        userCenter.setPadding(dp(10), dp(8), dp(10), dp(8));
        userCenter.setBackground(shape(Color.argb(0xCC, 0x22, 0x22, 0x22), false));
        userCenter.setTag("user_center");
        menuBox.addView(userCenter);
        menuMsgDot = dot(menuBox, Gravity.TOP | Gravity.RIGHT);
        // The menu starts folded; its box is what a tap on the ball toggles and what collapse
        // hides.
        menuBox.setVisibility(View.GONE);
        // The menu goes on the ball's inner side: to the right of a left-hand ball and to the left
        // of a right-hand one.
        if (side == 1) { row.addView(ballBox); row.addView(menuBox); } else { row.addView(menuBox); row.addView(ballBox); }
        root.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        // Each tap on the ball flips the menu between shown and hidden.
        ball.setOnClickListener(v -> menuBox.setVisibility(menuBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        userCenter.setOnClickListener(v -> {
            // The menu is folded before the listener runs, so it is closed when the user center
            // opens.
            collapse();
            if (listener != null) listener.onUserCenter();
        });
    }

    public void setOnToolBarUserCenterListener(OnToolBarUserCenterListener listener) {
        this.listener = listener;
    }

    public void show() {
        // An attached tree means the receiver and service are already set up; returning here keeps
        // them from being registered twice.
        if (root.getParent() != null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // It is added to the decor view rather than the content view, so it covers the whole
        // window.
        decor.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // the application's context outlives the game's activity, which may be recreated first
        Context app = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter("com.xdw.ddm.mascontent");
        // The export flag exists from API 33 on; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(pushReceiver, filter);
        // Started on each show and stopped in recycle, so push runs only while the ball is
        // attached.
        app.startService(new Intent(app, MasterWSClientService.class));
    }

    public void recycle() {
        // Only an attached ball has a receiver and a service to undo, so a second recycle does
        // nothing.
        if (root.getParent() == null) return;
        ((ViewGroup) root.getParent()).removeView(root);
        Context app = activity.getApplicationContext();
        try {
            app.unregisterReceiver(pushReceiver);
        } catch (IllegalArgumentException gone) {
            // already dropped with a context that was torn down
        }
        // The service is stopped even when unregistering threw.
        app.stopService(new Intent(app, MasterWSClientService.class));
    }

    /** Folds the menu back into the ball. */
    public void collapse() {
        ((View) userCenter.getParent()).setVisibility(View.GONE);
    }

    /**
     * The ball's dot and the menu item's dot follow the same flag, so both views show unread
     * messages.
     */
    public void setWSIMTips(boolean show) {
        msgDot.setVisibility(show ? View.VISIBLE : View.GONE);
        menuMsgDot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCpTips(boolean show) {
        cpDot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private View dot(FrameLayout parent, int gravity) {
        View d = new View(activity);
        d.setBackground(shape(Color.RED, true));
        d.setVisibility(View.GONE);
        parent.addView(d, new FrameLayout.LayoutParams(dp(10), dp(10), gravity));
        return d;
    }

    private static GradientDrawable shape(int color, boolean oval) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        g.setColor(color);
        // The radius of 12 is in pixels, not dp, so the corners look smaller on denser screens.
        if (!oval) g.setCornerRadius(12);
        return g;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 44 dp at density 2.75 gives 121.0, so 121; 10 dp at 1.75
        // gives 18.0, so 18.
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
