/*
 * Asks the device identifier SDK for the OAID, with this object as its listener. getDeviceIds
 * starts the SDK; a return code in its listed set marks OAID as unsupported together with that
 * code. When the SDK later calls OnSupport, the support flag is stored and the OAID is passed to
 * the AppIdsUpdater given at construction.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;

import com.bun.miitmdid.core.MainMdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.zenrotor.gamesdk.HuoApplication;

public class MiitHelper implements IIdentifierListener {
    private AppIdsUpdater _listener;

    public MiitHelper(AppIdsUpdater callback) {
        _listener = callback;
    }

    private int CallFromReflect(Context cxt) {
        try {
            return MdidSdkHelper.InitSdk(cxt, true, this);

        } catch (Exception e) {
            // A failure here becomes 1008615, which getDeviceIds records like the SDK's own codes.
            return 1008615;
        }
    }

    private int DirectCall(Context cxt) {
        MainMdidSdk idSdk = new MainMdidSdk();
        return idSdk.OnInit(cxt, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        LogX.d("OnSupport","isSupport");
        // With no supplier, the support flag stays unset and the listener is not called.
        if (_supplier == null) {
            LogX.d("OnSupport","isSupport null");
            return;
        }
        HuoApplication.setIsSupportOaid(isSupport);
        String oaid = _supplier.getOAID();
        if (_listener != null) {
            _listener.OnIdsAvalid(oaid);
        }
    }

    public void getDeviceIds(Context cxt){
        long timeCost = System.currentTimeMillis();
        int nres = CallFromReflect(cxt);
        LogX.d("nres","nres:"+nres);
        timeCost = System.currentTimeMillis() - timeCost;
        // Any code outside these five leaves the support flag to OnSupport.
        if (nres == 1008612) {
            HuoApplication.setIsSupportOaid(false,nres);
        } else if (nres == 1008613) {
            HuoApplication.setIsSupportOaid(false,nres);
        } else if (nres == 1008611) {
            HuoApplication.setIsSupportOaid(false,nres);
        } else if (nres == 1008614) {
            HuoApplication.setIsSupportOaid(false,nres);
        } else if (nres == 1008615) {
            // 反射调用出错
            HuoApplication.setIsSupportOaid(false,nres);
        }
        LogX.d(getClass().getSimpleName(), "return value: " + String.valueOf(nres));
    }

    public static interface AppIdsUpdater {
        void OnIdsAvalid(String oaid);
    }
}
