// Stand-in for the device-id SDK's direct entry (com.bun.miitmdid.core.MainMdidSdk).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MainMdidSdk {

    public int OnInit(Context context, IIdentifierListener listener) {
        return MdidSdkHelper.InitSdk(context, true, listener);
    }
}
