// Stand-in for the carrier auth SDK's entry point; it shares the page and SIM reading of the
// one-key login stand-in.
package com.rich.oauth.core;

import android.content.Context;

import com.shlogin.sdk.OneKeyLoginManager;

public class RichAuth {
    private static final RichAuth INSTANCE = new RichAuth();

    public static RichAuth getInstance() {
        return INSTANCE;
    }

    public void closeOauthPage() {
        OneKeyLoginManager.getInstance().closePage();
    }

    /** "1" mobile, "2" unicom, "3" telecom, "0" unknown. */
    public String getOperatorType(Context context) {
        switch (OneKeyLoginManager.getInstance().getOperatorType(context)) {
            case "CMCC": return "1";
            case "CUCC": return "2";
            case "CTCC": return "3";
            default: return "0";
        }
    }
}
