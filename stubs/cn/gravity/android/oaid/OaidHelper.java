// Stand-in for the GravityEngine analytics SDK's OAID holder (cn.gravity.android.oaid).
package cn.gravity.android.oaid;

import android.content.Context;

public class OaidHelper {
    private static String oaid;

    public static void setOaid(Context context, String value) {
        oaid = value;
    }

    public static String getOaid(Context context) {
        return oaid;
    }
}
