/*
 * Builds a login-method chooser screen entirely in code, arranging the same set of controls
 * differently for portrait and landscape according to the orientation at build time. init stores
 * the activity, builds the view tree, and only then attaches click handlers, because the handlers
 * go onto fields that the layout step fills in. Every tap on a login control first passes through
 * the agreement checkbox gate: an unticked box raises a toast and a consent card, and a ticked box
 * maps the tapped view to a LoginType for the login listener. Taps on the two agreement titles in
 * the consent line go to the separate agreement listener.
 */
package com.zenrotor.sdkmaster.ui.view.newloginview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zenrotor.sdkmaster.ui.view.BasicView;
import com.zenrotor.sdkmaster.ui.view.ResizableCheckBox;
import com.zenrotor.sdkmaster.utils.ID;
import com.zenrotor.sdkmaster.utils.MetricUtil;
import com.zenrotor.sdkmaster.utils.ResourceLoader;

public class SelectLoginNewView extends BasicView implements View.OnClickListener {

    /**
     * Set in init from the Context passed by BasicView; the cast fails with ClassCastException if
     * that context is not a FragmentActivity.
     */
    private FragmentActivity mContext;

    /**
     * These control fields are assigned by createContentLayout, except problemText, which only the
     * landscape branch creates; in portrait it stays null and gets no listener.
     */
    private RelativeLayout inputContainer;
    private ResizableCheckBox agreeCheckBox;
    private TextView problemText;
    private View btnAccountLogin;
    private View btnOneClickLogin;
    private View btnThirdPartyLogin;
    /**
     * Both listeners may stay null; each call site checks for null and drops the event if none is
     * set.
     */
    private OnLoginActionListener loginActionListener;
    private OnAgreementActionListener agreementActionListener;
    public static boolean isLogin=false;

    public SelectLoginNewView(@NonNull FragmentActivity context) {
        super(context);

    }

    public SelectLoginNewView(@NonNull FragmentActivity context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public SelectLoginNewView(@NonNull FragmentActivity context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {

        // Must come before setupLayout, since every view built there uses mContext.
        mContext = (FragmentActivity) context;

        setupLayout();
        // Runs after setupLayout so the button and input-row fields are already non-null when
        // listeners are attached.
        setupListeners();
    }

    /**
     * Reads the orientation once; a later rotation does not rebuild this tree unless the view is
     * created again.
     */
    private void setupLayout() {

        int orientation = getResources().getConfiguration().orientation;

        int inputHeight = MetricUtil.getDip(mContext, 44);
        int loginBtnHeight = MetricUtil.getDip(mContext, 46);
        int margin16 = MetricUtil.getDip(mContext, 16);
        int padding = MetricUtil.getDip(mContext, 20);

        // Portrait stacks an image band over the controls, while any other orientation, including
        // undefined, falls to the side-by-side branch.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            LinearLayout root = new LinearLayout(mContext);
            root.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            ImageView topImage = new ImageView(mContext);

            Drawable splashDrawable = ResourceLoader.getBitmapDrawableFromAssets(mContext, "1底.png");
            if (splashDrawable != null) {
                topImage.setImageDrawable(splashDrawable);
            }
            topImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Height 0 with weights 0.36 and 0.64 splits the full root height; for a root 1000 px
            // tall the image gets 360 px and the controls 640 px.
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 0.36f);
            root.addView(topImage, topParams);

            LinearLayout contentLayout=new LinearLayout(mContext);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            contentLayout.setPadding(
                    padding,
                    MetricUtil.getDip(mContext,18),
                    padding,
                    0);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 0.64f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The shared control column wraps its content inside the weighted area, so it sits at
            // the top, below the 18 padding.
            contentLayout.addView(createContentLayout(inputHeight,loginBtnHeight,margin16),params);
            root.addView(contentLayout,bottomParams);

            addView(root);

        } else {

            LinearLayout root = new LinearLayout(mContext);
            root.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setBackgroundColor(Color.WHITE);

            ImageView splashLayout = new ImageView(mContext);

            Drawable splashDrawable = ResourceLoader.getBitmapDrawableFromAssets(mContext, "1底.png");
            if (splashDrawable != null) {
                splashLayout.setImageDrawable(splashDrawable);
            }
            // CENTER_CROP fills the left panel without distortion by trimming the image, whereas
            // portrait uses FIT_XY and stretches it.
            splashLayout.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Width 0 with weights 0.42 and 0.58 splits the row width; a 2000 px wide root gives
            // 840 px to the image and 1160 px to the controls.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.42f);

            root.addView(splashLayout, leftParams);

            RelativeLayout contentLayout = new RelativeLayout(mContext);
            // These params are set on the view itself because root.addView(contentLayout) below
            // passes none and so uses them.
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.58f));
            contentLayout.setPadding(
                    padding,
                    MetricUtil.getDip(mContext,12),
                    padding,
                    MetricUtil.getDip(mContext,12));
            // Pinned to the top right of the landscape panel; the column below is centred on its
            // own and does not position itself relative to this label.
            problemText = new TextView(mContext);
            problemText.setId(ID.next());
            problemText.setText("遇到问题");
            problemText.setTextColor(Color.parseColor("#3E4CBD"));
            problemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            problemText.setPaintFlags(problemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            RelativeLayout.LayoutParams problemParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            problemParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentLayout.addView(problemText, problemParams);

            LinearLayout rightLayout = createContentLayout(inputHeight, loginBtnHeight, margin16);

            RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // CENTER_IN_PARENT centres the column both ways within the padded right panel,
            // independent of the help label.
            centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentLayout.addView(rightLayout, centerParams);

            root.addView(contentLayout);

            addView(root);
        }
    }

    /**
     * Builds the column shared by both orientations and, as a side effect, assigns inputContainer,
     * btnAccountLogin, agreeCheckBox, agreementText, btnOneClickLogin and btnThirdPartyLogin;
     * calling it again would repoint those fields to the new views.
     */
    @NonNull
    private LinearLayout createContentLayout(int inputHeight, int loginBtnHeight, int margin16) {
        LinearLayout rightLayout = new LinearLayout(mContext);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Not an editable field: a fixed-height row with a grey hint text and an arrow icon, and
        // onClick treats a tap on it like the account button.
        inputContainer = new RelativeLayout(mContext);
        inputContainer.setId(ID.next());

        // Each asset load here and below is null-checked, so a missing file leaves the view
        // without that image instead of failing the build.
        Drawable bg = ResourceLoader.getNinePatchDrawableFromAssets(mContext, "img_bg.9.png");
        if (bg != null) {
            inputContainer.setBackground(bg);
        }
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                inputHeight);
        inputContainer.setLayoutParams(inputParams);
        inputContainer.setPadding(
                MetricUtil.getDip(mContext, 18),
                0,
                MetricUtil.getDip(mContext, 18),
                0);

        TextView inputHint = new TextView(mContext);
        inputHint.setId(ID.next());
        inputHint.setText("输入手机号或账号");
        inputHint.setTextColor(Color.parseColor("#AFAFAF"));
        inputHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        inputHint.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        inputContainer.addView(inputHint, hintParams);

        ImageView inputArrow = new ImageView(mContext);


        Drawable drawable = ResourceLoader.getBitmapDrawableFromAssets(mContext, "zenrotor_xiala.png");
        if (drawable != null) {
            inputArrow.setImageDrawable(drawable);
        }
        // Tints the arrow icon to the same blue as the one-click label, whatever colours the asset
        // has.
        inputArrow.setColorFilter(Color.parseColor("#3E4CBD"));


        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                MetricUtil.getDip(mContext,14),
                MetricUtil.getDip(mContext,10));
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);

        inputContainer.addView(inputArrow, arrowParams);
        rightLayout.addView(inputContainer);

        // Typed as View but built as an ImageView, hence the casts; FIT_XY stretches the button
        // art to the full width and loginBtnHeight.
        btnAccountLogin = new ImageView(mContext);

        Drawable loginBi = ResourceLoader.getBitmapDrawableFromAssets(mContext, "1按钮.png");
        if (loginBi != null) {
            ((ImageView) btnAccountLogin).setImageDrawable(loginBi);
        }

        ((ImageView) btnAccountLogin).setScaleType(ImageView.ScaleType.FIT_XY);

        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                loginBtnHeight);
        loginParams.setMargins(0, margin16, 0, 0);
        btnAccountLogin
                .setLayoutParams(loginParams);

        rightLayout.addView(btnAccountLogin);

        LinearLayout agreeLayout = new LinearLayout(mContext);
        agreeLayout.setOrientation(LinearLayout.HORIZONTAL);
        agreeLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        agreeParams.setMargins(0, margin16, 0, 0);

        agreeLayout.setLayoutParams(agreeParams);

        // The checkbox and agreement text share one horizontal row, with 6 of spacing after a
        // square box of 18 on each side.
        agreeCheckBox = createCheckBox(mContext);
        int checkBoxSize = MetricUtil.getDip(mContext, 18);
        LinearLayout.LayoutParams checkboxParams =
                new LinearLayout.LayoutParams(checkBoxSize, checkBoxSize);

        checkboxParams.setMargins(0, 0, MetricUtil.getDip(mContext, 6), 0);

        agreeCheckBox.setLayoutParams(checkboxParams);
        agreeLayout.addView(agreeCheckBox);

        agreementText = createAgreementText(mContext);

        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        agreementText.setLayoutParams(textParams);
        agreementText.setPadding(0, 0, 0, 0);
        agreementText.setIncludeFontPadding(false);

        agreementText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        agreeLayout.addView(agreementText);

        rightLayout.addView(agreeLayout);

        // A second row holds the one-click group on the left and the third-party icon at its right
        // edge.
        LinearLayout oneClickLayout = new LinearLayout(mContext);
        oneClickLayout.setOrientation(LinearLayout.HORIZONTAL);
        oneClickLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams oneClickParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        oneClickParams.setMargins(0, margin16, 0, 0);
        oneClickLayout.setLayoutParams(oneClickParams);

        LinearLayout oneClickContent = new LinearLayout(mContext);
        oneClickContent.setOrientation(LinearLayout.HORIZONTAL);
        oneClickContent.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ylPhone=new ImageView(mContext);
        Drawable phoneIcon= ResourceLoader.getBitmapDrawableFromAssets(mContext,"yl_phone.png");
        if (phoneIcon!=null){
            ylPhone.setImageDrawable(phoneIcon);
        }

        LinearLayout.LayoutParams ylPhoneParams=new LinearLayout.LayoutParams(MetricUtil.getDip(mContext,16),MetricUtil.getDip(mContext,20));
        ylPhoneParams.setMargins(0,0,MetricUtil.getDip(mContext,6),0);
        ylPhone.setLayoutParams(ylPhoneParams);
        oneClickContent.addView(ylPhone);

        TextView oneClickText = new TextView(mContext);
        oneClickText.setText("一键登录");
        oneClickText.setTextColor(Color.parseColor("#3E4CBD"));
        oneClickText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        oneClickContent.addView(oneClickText);

        // Width 0 with weight 1 lets the one-click group take all width left over after the icon,
        // which pushes the icon to the row's end.
        LinearLayout.LayoutParams oneClickContentParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f);

        // The whole group, icon and text together, becomes the one-click click target rather than
        // just the label.
        btnOneClickLogin=oneClickContent;
        btnOneClickLogin.setLayoutParams(oneClickContentParams);
        oneClickLayout.addView(oneClickContent);

        btnThirdPartyLogin = new ImageView(mContext);

        Drawable tapTapIcon= ResourceLoader.getBitmapDrawableFromAssets(mContext,"1taptap.png");
        if (tapTapIcon!=null){
            ((ImageView)btnThirdPartyLogin).setImageDrawable(tapTapIcon);
        }

        ((ImageView)btnThirdPartyLogin).setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Fixed height 22 with wrap-content width and FIT_CENTER keeps the icon's aspect ratio.
        LinearLayout.LayoutParams thirdPartyParams=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                        MetricUtil.getDip(mContext,22));
        btnThirdPartyLogin.setLayoutParams(thirdPartyParams);


        oneClickLayout.addView(btnThirdPartyLogin);

        rightLayout.addView(oneClickLayout);

        return rightLayout;
    }

    /**
     * Assets are read through mContext rather than the context parameter; both are the same
     * activity here.
     */
    private ResizableCheckBox createCheckBox(Context context) {
        ResizableCheckBox checkBox = new ResizableCheckBox(context);
        Drawable selected = ResourceLoader.getBitmapDrawableFromAssets(mContext, "1勾选.png");
        Drawable unselected = ResourceLoader.getBitmapDrawableFromAssets(mContext, "1未勾选.png");
        // Checked and unchecked states each get their own image; if an asset fails to load that
        // state is left out, and with both missing the box shows no image.
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (selected != null) {
            stateListDrawable.addState(
                    new int[]{android.R.attr.state_checked},
                    selected);
        }
        if (unselected != null) {
            stateListDrawable.addState(
                    new int[]{-android.R.attr.state_checked},
                    unselected);
        }
        checkBox.setButtonDrawable(stateListDrawable);
        return checkBox;
    }

    /**
     * The grey sentence holds two tappable ranges that call the agreement listener;
     * LinkMovementMethod is what makes the ClickableSpans respond to touches.
     */
    private TextView createAgreementText(Context context) {
        TextView textView = new TextView(context);
        String agreement = "我已阅读并同意《用户协议》及《隐私政策》";
        // The text has no tags or whitespace, so fromHtml keeps its 20 characters and the span
        // offsets below match the raw string.
        SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(agreement));
        // Span ranges cover the two bracketed document titles, brackets included
        setClickableSpan(builder, 7, 13, () -> {
            if (null != agreementActionListener) agreementActionListener.onUserAgreementClick();
        });
        setClickableSpan(builder, 14, 20, () -> {
            if (null != agreementActionListener) agreementActionListener.onPrivacyPolicyClick();
        });
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        textView.setTextColor(Color.parseColor("#9B9B9B"));
        return textView;
    }

    /**
     * EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span; a null action turns
     * the span into a no-op.
     */
    private void setClickableSpan(SpannableStringBuilder builder, int start, int end, Runnable action) {
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (action != null) action.run();
            }

        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Registers this view as the one handler for all four targets, and onClick tells them apart by
     * identity.
     */
    private void setupListeners() {
        if (null != btnOneClickLogin) btnOneClickLogin.setOnClickListener(this);
        if (null != btnAccountLogin) btnAccountLogin.setOnClickListener(this);
        if (null != btnThirdPartyLogin) btnThirdPartyLogin.setOnClickListener(this);
        if (null != inputContainer) inputContainer.setOnClickListener(this);
    }

    /**
     * The agreement check runs before the view is matched, so every login entry point, including
     * the fake input row, is blocked until the box is ticked; the consent card then asks again.
     */
    @Override
    public void onClick(View v) {
        if (!checkAgreement()) {
            showPrivacyConfirm(v);
            return;
        }
        // Matching uses reference equality against the stored fields; a click from any other view,
        // such as the help label if it were wired, falls through and does nothing.
        if (v == btnOneClickLogin) {
            handleLoginAction(LoginType.ONE_CLICK);
        } else if (v == btnAccountLogin || v == inputContainer) {
            handleLoginAction(LoginType.ACCOUNT);
        } else if (v == btnThirdPartyLogin) {
            handleLoginAction(LoginType.THIRD_PARTY);
        }
    }

    /**
     * Depends on createContentLayout having run, since agreeCheckBox is used without a null check;
     * every failure also shows the toast.
     */
    private boolean checkAgreement() {
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(getContext(), "请先阅读并同意用户政策和隐私协议",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** 同意并登录 ticks the box and goes on with the blocked tap; 拒绝 only closes the card. */
    private void showPrivacyConfirm(final View v) {
        // A one-element array lets the anonymous callback reach the card, which is not yet
        // assigned when the callback object is created.
        final PrivacyConfirmView[] card = new PrivacyConfirmView[1];
        card[0] = new PrivacyConfirmView(mContext, 1f, getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE, getWidth(), new PrivacyConfirmView.Callback() {
            // The box is ticked before onClick(v) is called again, so the repeat call passes
            // checkAgreement and dispatches the original tap instead of opening another card.
            @Override public void onAgree() { card[0].dismiss(true); agreeCheckBox.setChecked(true); onClick(v); }
            @Override public void onRefuse() { card[0].dismiss(true); }
            @Override public void onUserAgreementClick() { if (null != agreementActionListener) agreementActionListener.onUserAgreementClick(); }
            @Override public void onPrivacyPolicyClick() { if (null != agreementActionListener) agreementActionListener.onPrivacyPolicyClick(); }
        });
        card[0].show(this, true);
    }

    /**
     * The listener is read when a tap happens, so it can be set or replaced at any point after
     * construction.
     */
    public void setLoginActionListener(OnLoginActionListener listener) {
        this.loginActionListener = listener;
    }

    public void setAgreementActionListener(OnAgreementActionListener listener) {
        this.agreementActionListener = listener;
    }

    /**
     * After the agreement gate passes, a tap with no login listener set is dropped silently.
     */
    private void handleLoginAction(LoginType loginType) {
        if (null != loginActionListener) loginActionListener.onLoginAction(loginType);
    }

    /**
     * Assigned in createContentLayout; only the layout code uses it.
     */
    private TextView agreementText;

    /**
     * ACCOUNT is reported for both the account button and the input row; ONE_CLICK for the
     * icon-and-label group; THIRD_PARTY for the right-hand icon.
     */
    public enum LoginType {
        ONE_CLICK,
        ACCOUNT,
        THIRD_PARTY
    }

    /**
     * Receives the chosen login type, and only after the agreement box is ticked.
     */
    public interface OnLoginActionListener {
        void onLoginAction(LoginType type);
    }

    /**
     * Called from both the inline agreement text and the consent card's own links, so one
     * implementation serves both places.
     */
    public interface OnAgreementActionListener {
        void onUserAgreementClick();

        void onPrivacyPolicyClick();
    }
}
