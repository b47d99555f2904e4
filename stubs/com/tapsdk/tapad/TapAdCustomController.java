// Stand-in for the TapAd core SDK's privacy controller; the app overrides what it wants to deny.
package com.tapsdk.tapad;

public abstract class TapAdCustomController {
}
