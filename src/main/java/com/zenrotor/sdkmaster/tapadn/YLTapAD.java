/*
 * Initializes TapAdSdk from the caller's media and client identifiers, with the media version
 * fixed at "1" and debug enabled.
 */
package com.zenrotor.sdkmaster.tapadn;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;

public class YLTapAD {
    /**
     * The anonymous TapAdCustomController overrides nothing, so its inherited defaults apply.
     */
    public static void initTapAD(Context context,long mediaId, String mediaName, String mediaKey, String tapClientId, String gameChannel){
        TapAdSdk.init(context,
                new TapAdConfig.Builder()
                        .withMediaId(mediaId)
                        .withMediaName(mediaName)
                        .withMediaKey(mediaKey)
                        .withMediaVersion("1")
                        .withTapClientId(tapClientId)
                        .enableDebug(true)
                        .withGameChannel(gameChannel)
                        .withCustomController(new TapAdCustomController() {
                        })
                        .build());

    }
}
