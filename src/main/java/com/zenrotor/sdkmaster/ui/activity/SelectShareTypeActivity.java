/*
 * Builds a vertical column in code: the message text, then three buttons that each end the
 * activity after acting. Share hands the text to the system chooser as plain text, copy puts it on
 * the clipboard, and cancel just closes. Nothing is returned to the caller.
 */
package com.zenrotor.sdkmaster.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Lets the player pick how to share the game's {@code msgText}: to an app through the system chooser, or copy it. */
public class SelectShareTypeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent; every button then uses it as it is.
        final String text = getIntent().getStringExtra("msgText");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView msg = new TextView(this);
        msg.setText(text);
        root.addView(msg);
        Button send = new Button(this);
        send.setText("分享给好友");
        send.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(i, "分享到"));
            // Finishing right after starting the chooser means that once sharing ends, the user is
            // back on the screen beneath, not on this one.
            finish();
        });
        root.addView(send);
        Button copy = new Button(this);
        copy.setText("复制内容");
        copy.setOnClickListener(v -> {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("share", text));
            com.zenrotor.sdkmaster.utils.TToast.show(this, "已复制");
            finish();
        });
        root.addView(copy);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel);
        setContentView(root);
    }
}
