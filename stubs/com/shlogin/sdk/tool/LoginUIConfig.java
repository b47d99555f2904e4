// Stand-in for the one-key login SDK's auth page style. The stand-in page stacks its parts in a
// column, so the offset and margin settings are taken and not used.
package com.shlogin.sdk.tool;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.shlogin.sdk.listener.CustomInterface;

import java.util.ArrayList;
import java.util.List;

public class LoginUIConfig {
    public static class CustomView {
        public final View view;
        public final boolean closePage;
        public final CustomInterface listener;

        CustomView(View view, boolean closePage, CustomInterface listener) {
            this.view = view;
            this.closePage = closePage;
            this.listener = listener;
        }
    }

    public boolean dialog;
    public int numberColor, numberSize, logBtnTextSize, logBtnTextColor;
    public float dimAmount;
    public Drawable background, logBtnBackground;
    public String logBtnText = "", privacyOneName, privacyTwoName;
    public String[] privacyText = {"", "", "", "", ""};
    public boolean privacyChecked, privacyAlertAutoShow;
    public View privacyAlert;
    public final List<CustomView> customViews = new ArrayList<>();

    public static class Builder {
        private final LoginUIConfig c = new LoginUIConfig();

        /**
         * Width, height and bottom are ignored, so the page keeps the default Dialog size instead
         * of the size the real SDK applies.
         */
        public Builder setDialogTheme(boolean dialog, int widthDp, int heightDp, int offsetX, int offsetY, boolean bottom) {
            c.dialog = dialog;
            return this;
        }

        public Builder setDialogDimAmount(float v) { c.dimAmount = v; return this; }
        public Builder setAuthBGImgPath(Drawable d) { c.background = d; return this; }
        /**
         * This is ignored here: sizes go straight to TextView.setTextSize, which reads them as sp.
         */
        public Builder setTextSizeIsdp(boolean b) { return this; }
        public Builder setAuthNavHidden(boolean b) { return this; }
        public Builder setLogoHidden(boolean b) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setNumberSize(int v) { c.numberSize = v; return this; }
        public Builder setNumberBold(boolean b) { return this; }
        public Builder setNumberColor(int v) { c.numberColor = v; return this; }
        public Builder setSloganOffsetY(int v) { return this; }
        public Builder setSloganTextSize(int v) { return this; }
        public Builder setSloganTextColor(int v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setLogBtnWidth(int v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setLogBtnText(String s) { c.logBtnText = s; return this; }
        public Builder setLogBtnTextSize(int v) { c.logBtnTextSize = v; return this; }
        public Builder setLogBtnTextColor(int v) { c.logBtnTextColor = v; return this; }
        public Builder setLogBtnImgPath(Drawable d) { c.logBtnBackground = d; return this; }

        public Builder addCustomView(View v, boolean closePage, boolean unused, CustomInterface l) {
            c.customViews.add(new CustomView(v, closePage, l));
            return this;
        }

        public Builder setPrivacyState(boolean b) { c.privacyChecked = b; return this; }
        /**
         * Checkbox images and size are ignored, so the page shows a plain system CheckBox instead
         * of the real SDK's checked and unchecked images.
         */
        public Builder setCheckedImgPath(Drawable d) { return this; }
        public Builder setUncheckedImgPath(Drawable d) { return this; }
        public Builder setCheckBoxWH(int w, int h) { return this; }
        public Builder setCheckBoxMargin(int l, int t, int r, int b) { return this; }
        public Builder setcheckBoxOffsetXY(int x, int y) { return this; }
        public Builder setPrivacyOffsetX(int v) { return this; }
        public Builder setPrivacyOffsetY(int v) { return this; }
        public Builder setPrivacyOffsetGravityLeft(boolean b) { return this; }
        public Builder setPrivacyTextSize(int v) { return this; }
        public Builder setPrivacySmhHidden(boolean b) { return this; }
        public Builder setOperatorPrivacyAtLast(boolean b) { return this; }
        public Builder setAppPrivacyColor(int base, int link) { return this; }
        /**
         * The url is dropped here and in setAppPrivacyTwo, so the page shows the name as plain
         * text, unlike the real SDK, which links it to the url.
         */
        public Builder setAppPrivacyOne(String name, String url) { c.privacyOneName = name; return this; }
        public Builder setAppPrivacyTwo(String name, String url) { c.privacyTwoName = name; return this; }
        public Builder setPrivacyText(String a, String b, String d, String e, String f) { c.privacyText = new String[]{a, b, d, e, f}; return this; }
        public Builder addCustomPrivacyAlertView(View v) { c.privacyAlert = v; return this; }
        public Builder setCustomPrivacyAlertViewAutoShow(boolean b) { c.privacyAlertAutoShow = b; return this; }
        public Builder setCheckBoxTipDisable(boolean b) { return this; }

        public LoginUIConfig build() {
            return c;
        }
    }
}
