// Stand-in for the CSJ ad SDK's client-bidding side of an ad: win and loss notices.
package com.bytedance.sdk.openadsdk;

public interface TTClientBidding {
    void win(Double auctionPrice);

    void loss(Double auctionPrice, String lossReason, String winBidder);
}
