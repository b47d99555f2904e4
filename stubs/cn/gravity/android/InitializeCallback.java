// Stand-in for the Gravity Engine analytics SDK's initialize callback (cn.gravity.android).
package cn.gravity.android;

import org.json.JSONObject;

public interface InitializeCallback {
    void onFailed(String message, JSONObject data);

    void onSuccess(JSONObject response, JSONObject data);
}
