// Stand-in for the GravityEngine analytics SDK's initialize callback (cn.gravity.android).
package cn.gravity.android;

import org.json.JSONObject;

public interface InitializeCallback {
    void onFailed(String message, JSONObject data);

    void onSuccess(JSONObject response, JSONObject data);
}
