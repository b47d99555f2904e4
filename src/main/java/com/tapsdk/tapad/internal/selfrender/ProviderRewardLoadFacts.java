/*
 * Holds a reward's request id, track id, reward name and amount, storing null strings as "", and
 * writes them as JSON stamped with the serialization time.
 */
package com.tapsdk.tapad.internal.selfrender;

import org.json.JSONException;
import org.json.JSONObject;

/** Reward load facts sent to Core's exit guard. */
public final class ProviderRewardLoadFacts {
    private final String requestId;
    private final String trackId;
    private final String rewardName;
    private final int rewardAmount;

    public ProviderRewardLoadFacts(String requestId, String trackId, String rewardName, int rewardAmount) {
        this.requestId = requestId == null ? "" : requestId;
        this.trackId = trackId == null ? "" : trackId;
        this.rewardName = rewardName == null ? "" : rewardName;
        this.rewardAmount = rewardAmount;
    }

    public JSONObject toJson() throws JSONException {
        // The amount is written as given, 0 or negative values included.
        return new JSONObject().put("request_id", requestId).put("track_id", trackId)
                .put("reward_name", rewardName).put("reward_amount", rewardAmount)
                .put("wall_time_ms", System.currentTimeMillis());
    }
}
