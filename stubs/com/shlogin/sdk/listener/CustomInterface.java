// Stand-in for the one-key login SDK's custom-view click listener.
package com.shlogin.sdk.listener;

import android.content.Context;
import android.view.View;

public interface CustomInterface {
    void onClick(Context context, View view);
}
