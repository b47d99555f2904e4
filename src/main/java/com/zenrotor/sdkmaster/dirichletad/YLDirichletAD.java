/*
 * Initialises the Dirichlet ad SDK with a media id, name and key, with debug disabled and a custom
 * controller. It logs the SDK's init result and then relays it to the caller's listener.
 */
package com.zenrotor.sdkmaster.dirichletad;

import android.content.Context;

import com.zenrotor.gamesdk.listener.OnDirichletADInitListener;
import com.zenrotor.sdkmaster.utils.LogX;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletSdk;

public class YLDirichletAD {

    public static void initDirichletAD(Context context, long dirichletMediaId, String mediaName, String mediaKey, OnDirichletADInitListener onDirichletADInitListener) {
        // The listener is called in both branches without a null check, so callers must pass a
        // non-null one.
        DirichletSdk.init(
                context,
                new DirichletAdConfig.Builder()
                        .withMediaId(dirichletMediaId)
                        .withMediaName(mediaName)
                        .withMediaKey(mediaKey)
                        .enableDebug(false)
                        .withCustomController(new DirichletAdCustomController() {
                            @Override
                            public boolean alist() {
                                return false;
                            }
                        })
                        .build(),
                new DirichletSdk.InitListener() {
                    @Override
                    public void onInitFail(int code, String message) {
                        // The code and message reach the caller unchanged.
                        LogX.d("DirichletSdk", "初始化失败: " + code + ", " + message);
                        onDirichletADInitListener.onInitFail(code, message);
                    }

                    @Override
                    public void onInitSuccess() {
                        LogX.d("DirichletSdk", "初始化成功");
                        onDirichletADInitListener.onInitSuccess();
                    }
                });
    }
}
