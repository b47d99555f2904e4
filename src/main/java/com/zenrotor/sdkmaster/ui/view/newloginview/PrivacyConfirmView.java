/*
 * Shows a modal privacy-consent dialog: a full-screen, semi-transparent mask with a centred white
 * card holding a title, a message with two clickable agreement links, and refuse and agree
 * buttons. The constructor stores the scale and density first and then builds the whole view tree
 * once; every size goes through dp or sp, which multiply design values by both factors. show
 * attaches the view so it fills the parent and can animate it in. dismiss sets mDismissing, which
 * blocks the two button callbacks and makes isShowing false, then detaches the view, optionally
 * after a fade. Clicks go to the Callback given at construction.
 */
package com.zenrotor.sdkmaster.ui.view.newloginview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 隐私确认View
 */

public class PrivacyConfirmView extends FrameLayout {

    /**
     * onAgree and onRefuse are skipped once dismiss has started; the two link callbacks are not
     * checked against that flag.
     */
    public interface Callback {
        /**
         * 同意并进入
         */
        void onAgree();

        /**
         * 拒绝（暂不进入）
         */
        void onRefuse();

        /**
         * 点击《用户协议》
         */
        void onUserAgreementClick();

        /**
         * 点击《隐私政策》
         */
        void onPrivacyPolicyClick();
    }

    // ================= 设计稿尺寸（dp） =================
    private static final float DESIGN_W_PORT  = 280f;    // 竖屏卡片宽度
    /**
     * Design width in dp before scaling; build uses the smaller of this scaled width and the
     * parent-based cap.
     */
    private static final float DESIGN_W_LAND  = 300f;    // 横屏卡片宽度
    private static final float PAD_H_DP       = 22f;
    private static final float PAD_T_DP       = 22f;
    private static final float PAD_B_DP       = 20f;
    private static final float RADIUS_DP      = 16f;     // 卡片圆角
    private static final float TITLE_SP       = 18f;     // 标题字号
    private static final float MSG_SP         = 14f;     // 正文字号
    private static final float BTN_H_DP       = 40f;     // 按钮高度
    private static final float BTN_SP         = 15f;     // 按钮字号
    private static final float BTN_GAP_DP     = 14f;     // 两按钮之间间距

    // 卡片宽度最大占父容器 88%（竖）/ 60%（横）
    private static final float MAX_W_OF_PARENT_PORT = 0.88f;
    /**
     * Example in portrait: parentWidth 1080 gives cap round(950.4) = 950 px; 280dp at scale 1 and
     * density 3 is 840 px, which is under the cap, so 840 stays.
     */
    private static final float MAX_W_OF_PARENT_LAND = 0.60f;

    // 颜色常量
    private static final int COLOR_MASK              = 0x59000000; // 半透明黑
    /**
     * Fill colour of the agree button, and stroke and text colour of the refuse button.
     */
    public static final int COLOR_PRIMARY            = 0xFF4455CC;
    private static final int COLOR_PRIMARY_PRESSED   = 0xFF3644AE;
    /**
     * Primary blue at low alpha, used as the pressed fill of the outlined refuse button.
     */
    private static final int COLOR_OUTLINE_PRESSED   = 0x144455CC;
    private static final int COLOR_LINK              = 0xFF3344BB;
    private static final int COLOR_TITLE             = 0xFF1E1F33;
    private static final int COLOR_TEXT              = 0xFF44465A;

    // 动画
    private static final long ANIM_IN_MS  = 180;
    private static final long ANIM_OUT_MS = 120;

    /**
     * May be null; every use checks it first.
     */
    private final Callback mCallback;
    /**
     * Set only by dismiss and never cleared here; it also stops a second dismiss from running.
     */
    private boolean mDismissing = false;
    /**
     * Kept as a field so show can scale the card on its own while the mask fades.
     */
    private LinearLayout mCard;
    private final float mScale;    // > 0；外部传入的缩放系数
    private final float mDensity;

    /**
     * @param scale        弹窗缩放系数；<=0 视为 1.0
     * @param landscape    是否横屏
     * @param parentWidth  父容器像素宽度（用于按比例算卡片最大宽度；0 则不限制）
     * @param cb           回调
     */
    public PrivacyConfirmView(Context context, float scale, boolean landscape, int parentWidth, Callback cb) {
        super(context);
        // Zero or negative scale falls back to 1, so sizes never collapse to zero or flip sign.
        mScale    = scale > 0f ? scale : 1f;
        mDensity  = context.getResources().getDisplayMetrics().density;
        mCallback = cb;
        // Must run after mScale and mDensity are assigned, because dp and sp read them.
        build(context, landscape, parentWidth);
    }

    // ================= 构造视图层级 =================
    private void build(Context context, boolean landscape, int parentWidth) {
        // The mask is clickable and focusable but has no listener, so touches outside the card are
        // consumed and do not reach views beneath it.
        setBackgroundColor(COLOR_MASK);
        setClickable(true);
        setFocusable(true);

        // ---- 卡片宽度：按设计稿 × 缩放 × 父容器比例取较小值 ----
        float designW = landscape ? DESIGN_W_LAND : DESIGN_W_PORT;
        int cardW = dp(designW);
        if (parentWidth > 0) {
            float maxWRatio = landscape ? MAX_W_OF_PARENT_LAND : MAX_W_OF_PARENT_PORT;
            // The cap is applied only when parentWidth is positive; otherwise the scaled design
            // width is used as is.
            int cap = Math.round(parentWidth * maxWRatio);
            if (cardW > cap) cardW = cap;
        }

        // ---- 卡片容器 ----
        mCard = new LinearLayout(context);
        mCard.setOrientation(LinearLayout.VERTICAL);
        mCard.setClickable(true); // 阻止点击穿透到 mask

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(RADIUS_DP));
        mCard.setBackground(cardBg);
        // 阴影
        mCard.setElevation(dp(6f));
        mCard.setPadding(dp(PAD_H_DP), dp(PAD_T_DP), dp(PAD_H_DP), dp(PAD_B_DP));

        // Fixed width, height wraps the content, and the card is centred in the mask.
        LayoutParams cardLp = new LayoutParams(cardW, LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        mCard.setLayoutParams(cardLp);

        // ---- 标题 ----
        TextView title = new TextView(context);
        title.setText("温馨提示");
        title.setTextColor(COLOR_TITLE);
        // sp() already returns pixels, so the unit is PX; it uses density rather than the font
        // scale, so the user's font-size setting does not change this text.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(TITLE_SP));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mCard.addView(title, titleLp);

        // ---- 正文（带协议可点击 SpannableString）----
        TextView msg = new TextView(context);
        msg.setTextColor(COLOR_TEXT);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(MSG_SP));
        // Hides the background that LinkMovementMethod would paint on a link while it is pressed.
        msg.setHighlightColor(Color.TRANSPARENT);
        msg.setLineSpacing(dp(4f), 1f);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("请阅读并同意");
        // Each link span covers only its bracketed text, placed between the plain text segments.
        appendLink(sb, "《用户协议》", () -> {
            if (mCallback != null) mCallback.onUserAgreementClick();
        });
        sb.append("和");
        appendLink(sb, "《隐私政策》", () -> {
            if (mCallback != null) mCallback.onPrivacyPolicyClick();
        });
        msg.setText(sb);
        // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dp(16f);
        mCard.addView(msg, msgLp);

        // ---- 按钮横排（各 weight=1）----
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        // The row height equals the scaled button height, and both buttons fill it.
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(BTN_H_DP));
        rowLp.topMargin = dp(22f);
        mCard.addView(btnRow, rowLp);

        // 拒绝按钮（左，描边蓝）
        TextView negBtn = buildButton(context, "拒绝", false);
        negBtn.setOnClickListener(v -> {
            if (mDismissing) return;
            if (mCallback != null) mCallback.onRefuse();
        });
        // Zero width with weight 1 on both buttons splits the row into equal halves.
        LinearLayout.LayoutParams negLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        // Half the gap goes on each side, using integer division: 42 px gives 21 + 21, and 43 px
        // also gives 21 + 21.
        negLp.rightMargin = dp(BTN_GAP_DP) / 2;
        btnRow.addView(negBtn, negLp);

        // 同意按钮（右，实心蓝）
        TextView posBtn = buildButton(context, "同意并登录", true);
        posBtn.setOnClickListener(v -> {
            if (mDismissing) return;
            if (mCallback != null) mCallback.onAgree();
        });
        LinearLayout.LayoutParams posLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        posLp.leftMargin = dp(BTN_GAP_DP) / 2;
        btnRow.addView(posBtn, posLp);

        addView(mCard);
    }

    // 构造按钮（描边/实心两种），通过 StateListDrawable 响应按下态
    private TextView buildButton(Context context, String text, boolean primary) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(BTN_SP));
        tv.setIncludeFontPadding(false);

        // A radius of half the height gives pill-shaped ends.
        float r = dp(BTN_H_DP) / 2f;
        // Stroke is about 1dp and at least 1 px; it ignores mScale.
        int strokeW = Math.max(1, Math.round(mDensity));

        GradientDrawable normal  = new GradientDrawable();
        GradientDrawable pressed = new GradientDrawable();
        normal.setCornerRadius(r);
        pressed.setCornerRadius(r);

        if (primary) {
            normal.setColor(COLOR_PRIMARY);
            pressed.setColor(COLOR_PRIMARY_PRESSED);
            tv.setTextColor(Color.WHITE);
        } else {
            normal.setColor(Color.WHITE);
            normal.setStroke(strokeW, COLOR_PRIMARY);
            pressed.setColor(COLOR_OUTLINE_PRESSED);
            pressed.setStroke(strokeW, COLOR_PRIMARY);
            tv.setTextColor(COLOR_PRIMARY);
        }

        StateListDrawable sld = new StateListDrawable();
        // Order matters: StateListDrawable uses the first matching state set, and the empty set
        // matches everything, so the pressed state must come first.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{}, normal);
        tv.setBackground(sld);
        tv.setClickable(true);
        return tv;
    }

    // 为正文追加可点击协议片段
    private void appendLink(SpannableStringBuilder sb, String text, Runnable onClick) {
        // Start is recorded before appending, so the span covers exactly the appended text.
        int start = sb.length();
        sb.append(text);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (onClick != null) onClick.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(COLOR_LINK);
                // Links are coloured but not underlined.
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // ================= 动画 =================
    private void removeSelf() {
        // Stops any running alpha animation before the view is detached.
        animate().cancel();
        ViewParent p = getParent();
        // Does nothing if the view has no ViewGroup parent.
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(this);
    }

    private int dp(float v) {
        // Rounded to whole pixels: 16dp at scale 1.2 and density 2.75 is 52.8, which becomes 53
        // px.
        return Math.round(v * mScale * mDensity);
    }

    private float sp(float v) {
        // Not rounded, so text sizes keep fractional pixels.
        return v * mScale * mDensity;
    }

    // ================= 外部 API =================

    /**
     * 关闭弹窗
     *
     * @param animated 是否淡出动画
     */
    public void dismiss(boolean animated) {
        if (mDismissing) return;
        mDismissing = true;
        // The fade runs only when the view is attached; otherwise, or when animated is false, the
        // view is removed at once.
        if (animated && isAttachedToWindow()) {
            animate().alpha(0f).setDuration(ANIM_OUT_MS).withEndAction(this::removeSelf).start();
        } else {
            removeSelf();
        }
    }

    /**
     * 是否正在显示中
     */
    public boolean isShowing() {
        // Returns false during a fade-out even though the view is still attached.
        return getParent() != null && !mDismissing;
    }

    /**
     * 挂载到父容器并显示
     *
     * @param parent   父容器
     * @param animated 是否入场动画
     */
    public void show(ViewGroup parent, boolean animated) {
        // Does nothing for a null parent or if the view is already attached somewhere.
        if (parent == null || getParent() != null) return;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(this, lp);
        // Raises the dialog above siblings that were added to the parent earlier.
        bringToFront();
        if (animated) {
            // The mask fades from 0 to 1 while the card grows from 0.92 to full size, both over
            // ANIM_IN_MS.
            setAlpha(0f);
            mCard.setScaleX(0.92f); mCard.setScaleY(0.92f);
            animate().alpha(1f).setDuration(ANIM_IN_MS).start();
            mCard.animate().scaleX(1f).scaleY(1f).setDuration(ANIM_IN_MS).start();
        }
    }
}
