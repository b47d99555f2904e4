/*
 * Builds the LoginUIConfig for the login SDK's one-key login dialog, sizing every view from a
 * 320dp-wide design grid multiplied by a scale factor k clamped to 0.75–1.15. build() compares
 * screen width and height to pick a portrait or landscape Spec, gets k from computeScale, then
 * makes the card background, the button backgrounds, the checkbox images, a close icon, an "other
 * login" link and a hidden privacy alert, and passes them all to the builder. The close and
 * other-login views both run the caller's onCancel. The alert's agree button ticks the checkbox
 * and starts login through the SDK singleton. The nested Drawables paint themselves, and
 * CardBackgroundDrawable renders into an offscreen bitmap that is cached per size.
 */
package com.zenrotor.sdkmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrotor.sdkmaster.https.NetworkApi;
import com.shlogin.sdk.OneKeyLoginManager;
import com.shlogin.sdk.listener.CustomInterface;
import com.shlogin.sdk.tool.LoginUIConfig;

import java.io.InputStream;
import java.util.Locale;

/**
 * 一键登录弹窗界面：背景、控件与尺寸全部在此自绘/计算。
 * <p>
 * 设计稿基准宽 320dp，所有控件位置/大小乘以缩放系数 k（限制在 0.75~1.15）。
 * 所有字号走 setTextSizeIsdp(true) 按 dp 解析。
 */
public final class OneKeyLoginStyle {

    /** 设计稿基准坐标系（dp）—— 控件的 top 都是相对背景卡片顶部的偏移。 */
    private static final float DESIGN_W = 320f;

    /** 底部「其他方式登录」 */
    private static final int OTHER_SP = 13;
    /**
     * The padding enlarges the link's touch box, and the vertical pad is also subtracted from
     * otherTop when the link is placed, so the text itself starts near otherTop rather than the
     * padded box.
     */
    private static final float OTHER_PAD_H = 14f;
    private static final float OTHER_PAD_V = 6f;

    /** 关闭按钮尺寸与边距 */
    private static final float CLOSE_SIZE = 26f;
    private static final float CLOSE_MARGIN = 12f;

    /** 登录按钮左右边距与字号 */
    private static final float BTN_MARGIN_H = 26f;
    private static final int BTN_SP = 16;

    /** 隐私条横向偏移 */
    private static final float PRIVACY_X = 26f;

    /** 手机号字号 */
    private static final int NUMBER_SP = 22;
    /**
     * Also used as the privacy alert's title color.
     */
    private static final int COLOR_NUMBER = 0xFF1E1F33;
    // 竖屏弹窗左右边距
    private static final float PORT_SIDE_MARGIN = 22f;

    /**
     * Given in design dp; build() multiplies it by k and density, and the same pixel radius is
     * reused for the alert mask so its corners match the card.
     */
    private static final float CORNER_RADIUS = 16f;
    /**
     * Passed through d(), so the SDK receives these as k-scaled whole dp values.
     */
    private static final float CHECKBOX_SIZE = 16f;
    private static final float CHECKBOX_PAD = 6f;
    // 选框行中选框上下偏移
    private static final float CHECKBOX_OFF_Y = 5f;
    // 选框右侧间距
    private static final float CHECKBOX_GAP = 1f;

    /**
     * Default ends of the header gradient; sampleHeaderColors replaces them when a header image is
     * found and its sampled pixels are mostly opaque.
     */
    private static final int COLOR_HEADER_TOP = 0xFF2250AC;
    private static final int COLOR_HEADER_BOTTOM = 0xFF6E6BD9;
    private static final int COLOR_UNCHECK = 0xFFB8BCD6;
    // 标语颜色
    private static final int COLOR_SLOGAN = 0xFF8A8C99;
    /** 隐私条基础文字色 */
    private static final int COLOR_PRIVACY_BASE = 0xFF8A8C99;
    // 蓝色
    private static final int COLOR_CHECK = 0xFF3344BB;
    /**
     * Fill of the outlined (secondary) alert button while it is pressed.
     */
    private static final int COLOR_OUTLINE_P = 0x143344BB;
    /**
     * Shared by the other-login link, the privacy link color, the alert's link spans and the
     * secondary button's stroke and text.
     */
    private static final int COLOR_LINK = 0xFF3344BB;

    /** 主按钮渐变 */
    private static final int COLOR_BTN_TOP = 0xFF2F4BB6;
    /**
     * Normal-state gradient ends of the login button and the alert's primary button.
     */
    private static final int COLOR_BTN_BOTTOM = 0xFF5C61CF;
    /**
     * Darker pair used for the pressed state.
     */
    private static final int COLOR_BTN_TOP_P = 0xFF263E9C;
    private static final int COLOR_BTN_BOTTOM_P = 0xFF4C51B4;
    /** 隐私提示弹窗正文色 */
    private static final int COLOR_ALERT_TEXT = 0xFF44465A;
    /** 隐私提示遮罩色 */
    private static final int COLOR_ALERT_MASK = 0x66000000;
    /** 隐私提示标题字号 */
    private static final int ALERT_TITLE_DP = 17;
    /**
     * Also reused as the dp gap above the alert message.
     */
    private static final int ALERT_MSG_DP = 14;
    // 隐私提示按钮字号
    private static final int ALERT_BTN_DP = 15;

    /** 缩放系数下限 */
    private static final float K_MIN = 0.75f;
    /** 缩放系数上限 */
    private static final float K_MAX = 1.15f;

    // 隐私提示弹窗尺寸（dp）
    private static final float ALERT_MARGIN_H = 22f;
    /**
     * All alert sizes are multiplied by k, then converted to pixels with px().
     */
    private static final float ALERT_PAD_H = 20f;
    private static final float ALERT_PAD_T = 20f;
    private static final float ALERT_PAD_B = 18f;
    private static final float ALERT_BTN_H = 40f;
    private static final float ALERT_BTN_GAP = 12f;
    private static final float ALERT_RADIUS = 14f;

    /** 竖屏版式 */
    private static final Spec PORT = new Spec(
            /*headerH*/140, /*numTop*/156, /*sloganTop*/194,
            /*btnTop*/222, /*btnH*/44, /*privacyTop*/274, /*otherTop*/338, /*dialogH*/388);
    /** 横屏版式 */
    private static final Spec LAND = new Spec(
            /*headerH*/104, /*numTop*/116, /*sloganTop*/150,
            /*btnTop*/174, /*btnH*/40, /*privacyTop*/222, /*otherTop*/286, /*dialogH*/328);

    /**
     * Static helpers only; no instances.
     */
    private OneKeyLoginStyle() {
    }

    /**
     * 构建一键登录界面配置；onCancel 在点击关闭或其他方式登录时执行。
     */
    public static LoginUIConfig build(Context context, Activity activity, Runnable onCancel) {
        // When activity is null the metrics come from context, so at least one of the two must be
        // non-null or getResources() fails.
        Context metricsSource = activity != null ? activity : context;
        DisplayMetrics metrics = metricsSource.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Dimensions are in dp. Landscape needs width strictly greater than height, so a square
        // screen uses the portrait spec.
        float screenWdp = metrics.widthPixels / density;
        float screenHdp = metrics.heightPixels / density;
        boolean landscape = screenWdp > screenHdp;
        Spec spec = landscape ? LAND : PORT;

        // Portrait 360x780dp example: byWidth=(360-44)/320=0.9875, byHeight=780*0.8/388≈1.61, so
        // k=0.9875, which gives a 316x383dp dialog.
        float k = computeScale(landscape, screenWdp, screenHdp, spec);
        // 弹窗尺寸（dp）
        int dialogW = Math.round(DESIGN_W * k);
        int dialogH = Math.round(spec.dialogH * k);
        LogX.d("OneKeyLoginStyle", "screen=" + screenWdp + "x" + screenHdp + "dp land=" + landscape
                + " k=" + k + " dialog=" + dialogW + "x" + dialogH + "dp");

        // 弹窗圆角（px）
        float radiusPx = CORNER_RADIUS * k * density;
        // The header height is passed as a fraction (portrait 140/388≈0.361), and the drawable
        // multiplies it by its real height, so the band keeps its proportion at whatever size the
        // SDK gives the background.
        CardBackgroundDrawable bg = new CardBackgroundDrawable(context, spec.headerH / spec.dialogH, radiusPx);

        // 登录按钮：渐变胶囊背景（按下变深色）
        Drawable loginBg = buildButtonBackground();

        // 选框图片：优先取资源图，缺失时自绘
        Drawable checked = ResourceLoader.getBitmapDrawableFromAssets(context, "selected.png");
        Drawable uncheck = ResourceLoader.getBitmapDrawableFromAssets(context, "not_selected.png");
        if (checked == null) checked = new CheckBoxDrawable(true);
        if (uncheck == null) uncheck = new CheckBoxDrawable(false);

        // 关闭按钮：左上角自绘图标
        ImageView closeBtn = new ImageView(context);
        closeBtn.setImageDrawable(new CloseIconDrawable());
        closeBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Custom views take pixel layout params through px(), while builder offsets below take
        // k-scaled dp through d().
        int closeSizePx = px(context, CLOSE_SIZE * k);
        RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(closeSizePx, closeSizePx);
        cp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cp.setMargins(px(context, CLOSE_MARGIN * k), px(context, CLOSE_MARGIN * k), 0, 0);
        closeBtn.setLayoutParams(cp);

        // 其他方式登录（带下划线的文字）
        TextView otherBtn = new TextView(context);
        otherBtn.setText("其他方式登录");
        otherBtn.setTextColor(COLOR_LINK);
        // The size is rounded to whole dp. Example: 13*0.9875=12.84 rounds to 13.
        otherBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.round(OTHER_SP * k));
        otherBtn.getPaint().setUnderlineText(true);
        otherBtn.setIncludeFontPadding(false);
        otherBtn.setGravity(Gravity.CENTER);
        int ptb = px(context, OTHER_PAD_V * k);
        int plr = px(context, OTHER_PAD_H * k);
        otherBtn.setPadding(plr, ptb, plr, ptb);
        RelativeLayout.LayoutParams op = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        op.addRule(RelativeLayout.CENTER_HORIZONTAL);
        op.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Example: (338-6)*0.9875≈327.9dp, converted to px, so the text rather than its padding
        // lands at otherTop.
        op.setMargins(0, px(context, (spec.otherTop - OTHER_PAD_V) * k), 0, 0);
        otherBtn.setLayoutParams(op);

        // 自定义控件点击：执行取消回调
        CustomInterface cancelOnClick = new CustomInterface() {
            @Override
            public void onClick(Context ctx, View v) {
                if (onCancel != null) onCancel.run();
            }
        };
        // 覆盖层用卡片同圆角，避免方形
        View privacyAlert = buildPrivacyAlert(context, k, radiusPx);

        // setTextSizeIsdp(true) makes the rounded sizes here read as dp, and every offset is d(),
        // i.e. design dp from the card top times k. The login button is (320-52)*k wide, a 26dp
        // design margin on each side. The privacy state starts unchecked, the operator entry is
        // not placed last, and the custom alert view is added with auto-show on and the checkbox
        // tip disabled.
        return new LoginUIConfig.Builder()
                .setDialogTheme(true, dialogW, dialogH, 0, 0, false)
                .setDialogDimAmount(0.5f)
                .setAuthBGImgPath(bg)
                .setTextSizeIsdp(true)
                .setAuthNavHidden(true)
                .setLogoHidden(true)

                .setNumFieldOffsetY(d(spec.numTop, k))
                .setNumberSize(Math.round(NUMBER_SP * k))
                .setNumberBold(true)
                .setNumberColor(COLOR_NUMBER)
                .setSloganOffsetY(d(spec.sloganTop, k))
                .setSloganTextSize(Math.round(12f * k))
                .setSloganTextColor(COLOR_SLOGAN)

                // 登录：胶囊
                .setLogBtnOffsetY(d(spec.btnTop, k))
                .setLogBtnWidth(d(DESIGN_W - BTN_MARGIN_H * 2, k))
                .setLogBtnHeight(d(spec.btnH, k))
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextSize(Math.round(BTN_SP * k))
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath(loginBg)

                .addCustomView(closeBtn, true, false, cancelOnClick)
                .addCustomView(otherBtn, true, false, cancelOnClick)

                // 隐私条
                .setPrivacyState(false)
                .setCheckedImgPath(checked)
                .setUncheckedImgPath(uncheck)
                .setCheckBoxWH(d(CHECKBOX_SIZE, k), d(CHECKBOX_SIZE, k))
                .setCheckBoxMargin(d(CHECKBOX_PAD, k), d(CHECKBOX_PAD, k), d(CHECKBOX_GAP, k), d(CHECKBOX_PAD, k))
                //选框上下
                .setcheckBoxOffsetXY(0, d(CHECKBOX_OFF_Y, k))
                .setPrivacyOffsetX(d(PRIVACY_X, k))
                .setPrivacyOffsetY(d(spec.privacyTop, k))
                .setPrivacyOffsetGravityLeft(true)
                .setPrivacyTextSize(Math.round(12f * k))
                .setPrivacySmhHidden(false)
                // 运营商协议不放在最后
                .setOperatorPrivacyAtLast(false)
                .setAppPrivacyColor(COLOR_PRIVACY_BASE, COLOR_LINK)
                .setAppPrivacyOne("用户协议", NetworkApi.getInstance().userAgreementApi())
                .setAppPrivacyTwo("隐私政策", NetworkApi.getInstance().userPrivacyApi())
                .setPrivacyText("我已阅读并同意", "、", "和", "", "")

                .addCustomPrivacyAlertView(privacyAlert)
                .setCustomPrivacyAlertViewAutoShow(true)
                .setCheckBoxTipDisable(true)
                .build();
    }

    // 未勾选协议时显示的自绘提示弹窗
    private static View buildPrivacyAlert(final Context ctx, float k, float radiusPx) {
        // The root fills the area with a translucent mask, and being clickable it consumes taps so
        // they do not reach the login views under it.
        final FrameLayout root = new FrameLayout(ctx);// 半透明遮罩：拦截背后控件点击
        GradientDrawable dim = new GradientDrawable();
        dim.setColor(COLOR_ALERT_MASK);
        dim.setCornerRadius(radiusPx);
        root.setBackground(dim);
        root.setClickable(true);

        // 卡片：白底圆角
        final LinearLayout card = new LinearLayout(ctx);
        // The card is clickable too, so taps on its blank parts stop at the card.
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(px(ctx, ALERT_RADIUS * k));
        card.setBackground(cardBg);
        int pad = px(ctx, ALERT_PAD_H * k);
        card.setPadding(pad, px(ctx, ALERT_PAD_T * k),
                pad, px(ctx, ALERT_PAD_B * k));
        // Width is (320-44)*k dp in pixels, centered in the root; height follows content.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                px(ctx, (DESIGN_W - ALERT_MARGIN_H * 2) * k),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        root.addView(card, cp);

        // 标题
        TextView title = new TextView(ctx);
        title.setText("温馨提示");
        title.setTextColor(COLOR_NUMBER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.round(ALERT_TITLE_DP * k));
        // Fake bold draws heavier glyphs with the current typeface instead of switching to a bold
        // font.
        title.getPaint().setFakeBoldText(true);
        title.setIncludeFontPadding(false);
        card.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 正文：运营商协议、用户协议和隐私政策链接
        TextView msg = new TextView(ctx);
        msg.setTextColor(COLOR_ALERT_TEXT);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.round(ALERT_MSG_DP * k));
        // Adds 3*k dp of extra line spacing with a multiplier of 1.
        msg.setLineSpacing(px(ctx, 3 * k), 1f);
        // A transparent highlight keeps a tapped link from showing a colored block.
        msg.setHighlightColor(Color.TRANSPARENT);
        SpannableStringBuilder sb = new SpannableStringBuilder("请阅读并同意");
        // The operator agreement leads the text only when operatorProtocol returns a name/URL
        // pair, and it is followed by a separator; otherwise the message starts with the user
        // agreement.
        String[] op = operatorProtocol(ctx);
        if (op != null) {
            appendLink(sb, "《" + op[0] + "》", op[0], op[1]);
            sb.append("、");
        }
        // These are the same URLs the builder receives for its two app privacy entries.
        appendLink(sb, "《用户协议》", "用户协议",
                NetworkApi.getInstance().userAgreementApi());
        sb.append("和");
        appendLink(sb, "《隐私政策》", "隐私政策",
                NetworkApi.getInstance().userPrivacyApi());
        msg.setText(sb);
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = px(ctx, ALERT_MSG_DP * k);
        card.addView(msg, mp);

        // 按钮行
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(ctx, ALERT_BTN_H * k));
        // Gap of 20*k dp above the button row.
        rp.topMargin = px(ctx, 20 * k);
        card.addView(row, rp);

        // 拒绝按钮：隐藏弹窗
        TextView reject = buildAlertButton(ctx, "拒绝", false, k);
        // Reject only hides the alert; the checkbox stays unchecked and no login starts.
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { root.setVisibility(View.GONE); }
        });
        // A width of 0 with weight 1 on both buttons splits the row evenly. Each button takes half
        // the gap as its inner margin, e.g. 12*0.9875/2≈5.9dp.
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // 间距 = ALERT_BTN_GAP * k，平分到两按钮的相邻边
        rl.rightMargin = px(ctx, ALERT_BTN_GAP * k / 2f);
        row.addView(reject, rl);

        TextView agree = buildAlertButton(ctx, "同意并登录", true, k);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert is hidden first, then the SDK checkbox is set and login is triggered.
                // Any Throwable is logged, leaving the alert hidden and login not started.
                root.setVisibility(View.GONE);
                // 勾选协议并触发登录
                try {
                    OneKeyLoginManager.getInstance().setCheckBoxValue(true);
                    OneKeyLoginManager.getInstance().performLoginClick();
                } catch (Throwable t) { LogX.e("OneKeyLoginStyle", "agree & login fail:" + t.getMessage()); }
            }
        });
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        al.leftMargin = px(ctx, ALERT_BTN_GAP * k / 2f);
        row.addView(agree, al);

        // The alert starts GONE; this method only ever hides it again.
        root.setVisibility(View.GONE);
        return root;
    }

    /** 弹窗内按钮：主=渐变实心，次=白底+链接色描边与文字。 */
    private static TextView buildAlertButton(Context ctx, String text, boolean primary, float k) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setIncludeFontPadding(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.round(ALERT_BTN_DP * k));
        // The primary button reuses the login button's gradient pill; each call builds a new
        // drawable, so no state is shared between buttons.
        if (primary) {
            b.setTextColor(Color.WHITE);
            b.setBackground(buildButtonBackground());
        } else {
            // 次按钮 = 白底 + COLOR_LINK描边 + COLOR_LINK字
            int strokePx = Math.max(1, px(ctx, 1));
            GradientDrawable normal = new GradientDrawable();
            // A radius far larger than half the button height gives fully rounded pill ends.
            normal.setCornerRadius(9999f);
            normal.setColor(Color.WHITE);
            normal.setStroke(strokePx, COLOR_LINK);
            GradientDrawable pressed = new GradientDrawable();
            pressed.setCornerRadius(9999f);
            pressed.setColor(COLOR_OUTLINE_P);
            pressed.setStroke(strokePx, COLOR_LINK);
            StateListDrawable sd = new StateListDrawable();
            // StateListDrawable uses the first matching entry, and the empty state set matches
            // everything, so the pressed entry must be added first.
            sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
            sd.addState(new int[0], normal);
            b.setBackground(sd);
            b.setTextColor(COLOR_LINK);
        }
        b.setClickable(true);
        return b;
    }

    /** 登录按钮胶囊背景，按下变深色。 */
    private static Drawable buildButtonBackground() {
        // A new drawable per call, so the login button and the alert button each own their
        // background state.
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{COLOR_BTN_TOP, COLOR_BTN_BOTTOM});
        normal.setCornerRadius(9999f);
        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{COLOR_BTN_TOP_P, COLOR_BTN_BOTTOM_P});
        pressed.setCornerRadius(9999f);
        StateListDrawable sd = new StateListDrawable();
        // The pressed state is added before the catch-all empty set for the same first-match
        // reason.
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[0], normal);
        return sd;
    }

    /**
     * 追加文字；url 非空时设为可点击的协议链接，点击打开 SDK 协议页。
     */
    private static void appendLink(SpannableStringBuilder sb, String text, final String tag, final String url) {
        // The start is captured before appending, so the span covers exactly the new text.
        int start = sb.length();
        sb.append(text);
        // For a null or empty url the text is appended as plain text without a link.
        if (TextUtils.isEmpty(url)) return;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the separators, out of the
        // link.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // Opens the SDK's protocol page with the url and tag as the title; a failure
                    // is only logged.
                    OneKeyLoginManager.getInstance().startPrivacyProtocolActivity(widget.getContext(), url, tag);
                } catch (Throwable t) { LogX.e("OneKeyLoginStyle", "open protocol fail:" + t.getMessage()); }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Links are drawn in the link color without an underline, overriding
                // ClickableSpan's default styling.
                ds.setColor(COLOR_LINK);
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** 当前运营商的协议名称与地址；未知运营商返回 null。 */
    private static String[] operatorProtocol(Context ctx) {
        String type;
        // Any Throwable from the SDK, as well as a null type, leads to no operator entry.
        try { type = OneKeyLoginManager.getInstance().getOperatorType(ctx); }
        catch (Throwable t) { return null; }
        if (type == null) return null;
        // Upper-casing with Locale.US makes the match case-insensitive regardless of the device
        // locale. Three known codes map to a {name, url} pair; any other code gives null.
        switch (type.toUpperCase(Locale.US)) {
            case "CMCC":
                return new String[]{"中国移动认证服务条款",
                        "https://wap.cmpassport.com/resources/html/contract.html"};
            case "CTCC":
                return new String[]{"天翼账号服务与隐私协议",
                        "https://e.189.cn/sdk/agreement/detail.do?hidetop=true"};
            case "CUCC":
                return new String[]{"联通统一认证服务条款",
                        "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true"};
            default:
                return null;
        }
    }

    /** 选框图片缺失时的兜底：选中为实心圆加勾，未选中为空心圆。 */
    static final class CheckBoxDrawable extends Drawable {
        /**
         * Selects the filled-with-tick look or the empty-ring look; it is fixed at construction.
         */
        private final boolean mChecked;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CheckBoxDrawable(boolean checked) {
            mChecked = checked;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Drawing fits the smaller side of the bounds and skips empty bounds.
            float size = Math.min(b.width(), b.height());
            if (size <= 0f) return;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // Example at size 48: stroke=4.32 and r=24-2.16=21.84. The filled circle uses
            // r+stroke/2=24 and fills the square, while the ring's centerline at r keeps the
            // stroke inside the bounds.
            float stroke = Math.max(1f, size * 0.09f);
            float r = size / 2f - stroke / 2f;
            if (mChecked) {
                // 实心圆 + 白色勾
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(COLOR_CHECK);
                canvas.drawCircle(cx, cy, r + stroke / 2f, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                // The tick is 11% of the size thick, with round caps and joins.
                mPaint.setStrokeWidth(size * 0.11f);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setColor(Color.WHITE);
                Path p = new Path();
                // The tick's three points are fractions of size around the center, so it scales
                // with the bounds.
                p.moveTo(cx - size * 0.24f, cy + size * 0.01f);
                p.lineTo(cx - size * 0.06f, cy + size * 0.18f);
                p.lineTo(cx + size * 0.25f, cy - size * 0.16f);
                canvas.drawPath(p, mPaint);
            } else {
                // 空心灰圆环
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(stroke);
                mPaint.setColor(COLOR_UNCHECK);
                canvas.drawCircle(cx, cy, r, mPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) { mPaint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter cf) { mPaint.setColorFilter(cf); }

        /**
         * A 48px default size; draw() scales to whatever bounds are set.
         */
        @Override
        public int getIntrinsicWidth() { return 48; }

        @Override
        public int getIntrinsicHeight() { return 48; }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** 关闭（X）图标：半透明白圆 + 白描边 + 白色 X。 */
    static final class CloseIconDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float size = Math.min(b.width(), b.height());
            if (size <= 0f) return;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // Stroke is 7% of the size and at least 1px; r keeps the ring inside the bounds.
            float stroke = Math.max(1f, size * 0.07f);
            float r = size / 2f - stroke / 2f;
            // 半透明白底盘
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x33FFFFFF);
            // The fill and the ring share radius r, so the ring outlines the disc exactly.
            canvas.drawCircle(cx, cy, r, mPaint);
            // 白描边
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(0xCCFFFFFF);
            canvas.drawCircle(cx, cy, r, mPaint);
            // 白色 X
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(Color.WHITE);
            // Each X arm reaches 0.4r from the center along both diagonals; the stroke width set
            // for the ring carries over to the X.
            float d = r * 0.4f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mPaint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, mPaint);
        }

        @Override
        public void setAlpha(int alpha) { mPaint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter cf) { mPaint.setColorFilter(cf); }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * 卡片背景：白底，顶部为渐变顶带（叠加头图或几何装饰）与 logo，整体按圆角绘制。
     */
    static final class CardBackgroundDrawable extends Drawable {
        /**
         * Share of the drawable's height taken by the header band.
         */
        private final float mHeaderFrac;
        private final float mRadius;
        private final float mDensity;
        /**
         * Region of mHeaderBmp drawn as the header; it stays empty when no image loads.
         */
        private final Rect mHeaderSrc = new Rect();
        /** 顶带渐变两端颜色，可从头图采样覆盖。 */
        private int mHeaderTopColor = COLOR_HEADER_TOP;
        private int mHeaderBottomColor = COLOR_HEADER_BOTTOM;
        /**
         * The logo is null when the asset is missing, and then it is skipped.
         */
        private Bitmap mLogoBmp;
        private Bitmap mHeaderBmp;
        private final Paint mShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mTmp = new RectF();
        /** 离屏缓存的卡片内容。 */
        private Bitmap mCache;

        CardBackgroundDrawable(Context context, float headerFrac, float radius) {
            mHeaderFrac = headerFrac;
            mRadius = radius;
            mDensity = context.getResources().getDisplayMetrics().density;
            // Header loading and color sampling happen first; the logo is independent of them.
            loadHeader(context);
            mLogoBmp = loadAssetBitmap(context, "onekey_logo.png");
        }

        private void loadHeader(Context ctx) {
            Bitmap header = loadAssetBitmap(ctx, "onekey_header.png");
            if (header != null) {
                // onekey_header 本身就是顶带图：整图作为顶带。
                mHeaderBmp = header;
                // The whole image serves as the header band.
                mHeaderSrc.set(0, 0, header.getWidth(), header.getHeight());
            } else {
                // 兜底：裁自完整背景图的渐变顶部带。
                Bitmap bg = loadAssetBitmap(ctx, "background.png");
                // Tried in order; the first asset that decodes is used.
                if (bg == null) bg = loadAssetBitmap(ctx, "1底.png");
                // Returning here skips sampling, so the default gradient stays and the geometric
                // decor is drawn.
                if (bg == null) return; // 无头图 → 顶带画渐变加几何装饰
                mHeaderBmp = bg;
                // Only rows above the first near-white row are kept as the band.
                mHeaderSrc.set(0, 0, bg.getWidth(), findHeaderBottom(bg));
            }
            sampleHeaderColors();
        }

        /**
         * 从头图采样顶带渐变两端：中线顶部 → 靠左的底部。
         */
        private void sampleHeaderColors() {
            // At least 4 rows are needed because it reads row top+1 and row bottom-3.
            if (mHeaderBmp == null || mHeaderSrc.height() < 4) return;
            // Top color: center column, second row. Bottom color: 1/20 of the width from the left,
            // third row from the bottom.
            int top = mHeaderBmp.getPixel(mHeaderSrc.centerX(), mHeaderSrc.top + 1);
            int bottom = mHeaderBmp.getPixel(mHeaderSrc.left + mHeaderSrc.width() / 20, mHeaderSrc.bottom - 3);
            // Only samples with alpha above 200 are used, and their alpha is forced to full so the
            // gradient is opaque.
            if (Color.alpha(top) > 200) mHeaderTopColor = 0xFF000000 | (top & 0x00FFFFFF);
            if (Color.alpha(bottom) > 200) mHeaderBottomColor = 0xFF000000 | (bottom & 0x00FFFFFF);
        }

        private static boolean isNearWhite(int c) {
            // Near-white means alpha above 240 and each channel above 245.
            return Color.alpha(c) > 240 && Color.red(c) > 245 && Color.green(c) > 245 && Color.blue(c) > 245;
        }

        /**
         * 找顶带底边：在 20%~75% 高度内，取中线和左侧 1/10 处都接近白色的首行；找不到返回图高。
         */
        private static int findHeaderBottom(Bitmap b) {
            // Checks the center column and the column at one tenth of the width. Example with
            // h=1000: rows 200 through 749 are scanned.
            int w = b.getWidth(), h = b.getHeight();
            int mx = w / 2, mxa = w / 10;
            int from = (int) (h * 0.20f);
            int to = (int) (h * 0.75f);
            for (int y = from; y < to; y++) {
                if (isNearWhite(b.getPixel(mx, y)) && isNearWhite(b.getPixel(mxa, y))) {
                    // y is at least from, and max(1, y) keeps the band height non-zero when from
                    // is 0 on very short images.
                    return Math.max(1, y);
                }
            }
            // No row qualified, so the full height is used.
            return h;// 找不到：整图
        }

        private void buildCache(int w, int h) {
            // Non-positive sizes are ignored, and a cache of the same size is reused rather than
            // redrawn.
            if (w <= 0 || h <= 0) return;
            if (mCache != null && mCache.getWidth() == w && mCache.getHeight() == h) return;
            try {
                // ARGB_8888 uses 4 bytes per pixel; for example 948x1149 is about 4.4MB.
                Bitmap cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawContent(new Canvas(cache), w, h);
                mCache = cache;
                // The cache becomes a clamped shader, so draw() can paint it through a rounded
                // rectangle that clips the corners.
                mShaderPaint.setShader(new BitmapShader(cache, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            } catch (Throwable t) {
                // 创建失败：退回纯白
                mCache = null;
                mShaderPaint.setShader(null);
                mShaderPaint.setColor(Color.WHITE);
                LogX.e("OneKeyLoginStyle", "build bg cache fail:" + t.getMessage());
            }
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            super.onBoundsChange(rect);
            // Rebuilding here renders content before the first draw at the new size.
            buildCache(rect.width(), rect.height());
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // Also retries when an earlier build failed and left mCache null, so a failed build is
            // attempted again on later draws.
            if (mCache == null || mCache.getWidth() != b.width() || mCache.getHeight() != b.height()) {
                buildCache(b.width(), b.height());
            }
            int save = canvas.save();
            // Translating lets the shader's origin match the bounds' top-left corner.
            canvas.translate(b.left, b.top);
            // 平移后 shader 与卡片局部坐标对齐
            canvas.drawRoundRect(0, 0, b.width(), b.height(), mRadius, mRadius, mShaderPaint);
            canvas.restoreToCount(save);
        }

        private void drawContent(Canvas canvas, int w, int h) {
            // FILTER_BITMAP smooths the scaled header and logo bitmaps.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawColor(Color.WHITE);

            // Example: with the portrait fraction ≈0.361 and h=1149, the band ends near y=415.
            float headerBottom = h * mHeaderFrac;
            RectF headerDst = new RectF(0, 0, w, headerBottom);
            // 顶带先画竖直渐变，再叠加头图
            p.setShader(new LinearGradient(
                    0, 0, 0, headerBottom, mHeaderTopColor, mHeaderBottomColor, Shader.TileMode.CLAMP));
            canvas.drawRect(headerDst, p);
            p.setShader(null);
            if (mHeaderBmp != null) {
                // The source is cropped to the band's aspect ratio so the image fills the band
                // without stretching.
                Rect src = centerCrop(mHeaderSrc, headerDst.width() / headerDst.height());
                canvas.drawBitmap(mHeaderBmp, src, headerDst, p);
            } else {
                // 无头图时画几何装饰
                drawFallbackDecor(canvas, headerDst, p);
            }

            if (mLogoBmp != null) {
                // logo 等比缩放，水平居中，中心位于顶带 54% 高度处
                float bw = mLogoBmp.getWidth(), bh = mLogoBmp.getHeight();
                // The logo fits within 52% of the width and 34% of the band height. Example with
                // w=948, headerBottom=415 and a 400x100 logo: min(1.23, 1.41)=1.23, giving about
                // 493x123 centered at y≈224.
                float scale = Math.min(w * 0.52f / bw, headerBottom * 0.34f / bh);
                float cx = w / 2f, cy = headerBottom * 0.54f;
                mTmp.set(cx - bw * scale / 2f, cy - bh * scale / 2f,
                        cx + bw * scale / 2f, cy + bh * scale / 2f);
                canvas.drawBitmap(mLogoBmp, null, mTmp, p);
            }
        }

        /**
         * 无头图时的顶带装饰：斜纹加几何线条图案。
         */
        private void drawFallbackDecor(Canvas canvas, RectF r, Paint p) {
            // Multiplying by density makes these sizes dp-based.
            float u = mDensity;
            // 斜纹：45°平行线
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f * u);
            p.setColor(0x14FFFFFF);
            float gap = 5f * u;
            // Starting at x=-height lets the 45° lines cover the left corner; each line climbs the
            // full band height, spaced 5dp apart.
            for (float x = -r.height(); x < r.width(); x += gap) {
                canvas.drawLine(x, r.bottom, x + r.height(), r.top, p);
            }
            p.setStrokeWidth(2.2f * u);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);

            // Shapes are placed at fractions of the band's width and height; they use the band's
            // own coordinates, which start at the origin.
            float w = r.width(), h = r.height();
            p.setColor(0xFFFFD54A);
            drawZigzag(canvas, p, w * 0.08f, h * 0.36f, 7f * u);
            p.setColor(0xFFB48CFF);
            drawZigzag(canvas, p, w * 0.78f, h * 0.84f, 6f * u);
            p.setColor(0xFFFF9F43);
            drawHexagon(canvas, p, w * 0.90f, h * 0.55f, 8f * u);
            p.setColor(0xCCFF6B6B);
            drawHexagon(canvas, p, w * 0.17f, h * 0.60f, 5.5f * u);
            p.setColor(0xFF4ADE80);
            drawTriangle(canvas, p, w * 0.13f, h * 0.86f, 6f * u);
            p.setColor(0xFF4FC3F7);
            canvas.drawCircle(w * 0.94f, h * 0.88f, 4.5f * u, p);
            p.setColor(0xFF7CFFB2);
            drawZigzag(canvas, p, w * 0.75f, h * 0.13f, 6f * u);

            // The style goes back to FILL because p is reused to draw the logo afterward.
            p.setStyle(Paint.Style.FILL);
        }

        private static void drawTriangle(Canvas c, Paint p, float cx, float cy, float r) {
            Path pa = new Path();
            // Apex r above the center; base 0.6r below it with a half-width of 0.9r.
            pa.moveTo(cx, cy - r);
            pa.lineTo(cx + r * 0.9f, cy + r * 0.6f);
            pa.lineTo(cx - r * 0.9f, cy + r * 0.6f);
            pa.close();
            c.drawPath(pa, p);
        }

        private static void drawHexagon(Canvas c, Paint p, float cx, float cy, float r) {
            Path pa = new Path();
            // Six vertices 60° apart, starting at angle 0 to the right of the center.
            for (int i = 0; i < 6; i++) {
                double ang = Math.PI / 3 * i;
                float x = cx + (float) (r * Math.cos(ang));
                float y = cy + (float) (r * Math.sin(ang));
                if (i == 0) pa.moveTo(x, y); else pa.lineTo(x, y);
            }
            pa.close();
            c.drawPath(pa, p);
        }

        /** 锯齿折线，(x,y) 为起点，s 为步长。 */
        private static void drawZigzag(Canvas c, Paint p, float x, float y, float s) {
            Path pa = new Path();
            // Three segments: up-right, down-right, up-right, each sized by s.
            pa.moveTo(x, y);
            pa.lineTo(x + s, y - s * 0.8f);
            pa.lineTo(x + s * 1.3f, y + s * 0.2f);
            pa.lineTo(x + s * 2.3f, y - s * 0.6f);
            c.drawPath(pa, p);
        }

        private static Rect centerCrop(Rect src, float targetAspect) {
            // Example: a 1080x400 source (aspect 2.7) with target 2.0 keeps width
            // round(400*2.0)=800 with left=140, i.e. columns 140–940. A narrower source keeps its
            // width and trims its height evenly.
            float srcAspect = (float) src.width() / src.height();
            Rect out = new Rect(src);
            if (srcAspect > targetAspect) {
                int keep = Math.round(src.height() * targetAspect);
                int left = src.left + (src.width() - keep) / 2;
                out.left = left;
                out.right = left + keep;
            } else {
                int keep = Math.round(src.width() / targetAspect);
                int top = src.top + (src.height() - keep) / 2;
                out.top = top;
                out.bottom = top + keep;
            }
            return out;
        }

        /** 读 assets/huores/<name>，读不到返回 null。 **/
        private static Bitmap loadAssetBitmap(Context ctx, String name) {
            InputStream is = null;
            try {
                is = ctx.getAssets().open("huores/" + name);
                return BitmapFactory.decodeStream(is);
            } catch (Throwable t) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        @Override
        public void setAlpha(int alpha) { mShaderPaint.setAlpha(alpha); invalidateSelf(); }

        @Override
        public void setColorFilter(ColorFilter cf) { mShaderPaint.setColorFilter(cf); invalidateSelf(); }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * 缩放系数 k：竖屏取 (屏宽-两侧边距)/320 与 80% 屏高/弹窗高 的较小值，
     * 横屏取 85% 屏高/弹窗高 与 60% 屏宽/320 的较小值，再限制在 K_MIN~K_MAX。
     */
    private static float computeScale(boolean landscape, float screenWdp, float screenHdp, Spec spec) {
        float k;
        if (landscape) {
            // Landscape example at 800x360dp: byHeight=360*0.85/328≈0.933 and
            // byWidth=800*0.6/320=1.5, so k≈0.933.
            float byHeight = screenHdp * 0.85f / spec.dialogH;
            float byWidth = screenWdp * 0.6f / DESIGN_W;
            k = Math.min(byHeight, byWidth);
        } else {
            float byWidth = (screenWdp - PORT_SIDE_MARGIN * 2) / DESIGN_W;
            float byHeight = screenHdp * 0.80f / spec.dialogH;
            k = Math.min(byWidth, byHeight);
        }
        // The clamp overrides the fit. Example: a portrait width of 280dp gives 236/320≈0.74,
        // raised to 0.75, so the dialog is 240dp wide, more than the 236dp between the side
        // margins.
        return Math.max(K_MIN, Math.min(K_MAX, k));
    }

    /** dp 值乘以缩放系数后取整。 */
    private static int d(float dp, float k) { return Math.round(dp * k); }

    /** dp→像素，四舍五入到整数像素。 */
    private static int px(Context ctx, float dp) {
        // Density is read on every call, and the result is rounded to the nearest pixel.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** 版式关键尺寸（layout dp，相对背景卡片顶）。 */
    private static final class Spec {
        /**
         * Vertical positions are design dp measured from the card top; the build method scales
         * them by k through d().
         */
        final float headerH;
        final float numTop;
        final float sloganTop;
        final float btnTop;
        final float btnH;
        final float privacyTop;
        final float otherTop;
        /**
         * Also the denominator of the header fraction and of the height-based fit in computeScale.
         */
        final float dialogH;

        /**
         * The arguments run in the order of the field declarations, matching the labels in the
         * PORT and LAND constants.
         */
        Spec(float headerH, float numTop, float sloganTop, float btnTop, float btnH,
             float privacyTop, float otherTop, float dialogH) {
            this.headerH = headerH;
            this.numTop = numTop;
            this.sloganTop = sloganTop;
            this.btnTop = btnTop;
            this.btnH = btnH;
            this.privacyTop = privacyTop;
            this.otherTop = otherTop;
            this.dialogH = dialogH;
        }
    }
}
