// Stand-in for the TapTap share builder (com.taptap.sdk.share): share() hands the title and
// contents to the system share sheet.
package com.taptap.sdk.share;

import android.app.Activity;
import android.content.Intent;

public class TapTapShareBuilder {
    private String title, contents, groupLabelId;

    public TapTapShareBuilder addTitle(String title) { this.title = title; return this; }

    public TapTapShareBuilder addContents(String contents) { this.contents = contents; return this; }

    public TapTapShareBuilder addGroupLabelId(String id) { this.groupLabelId = id; return this; }

    public TapTapShare build() {
        return new TapTapShare(title, contents, groupLabelId);
    }

    public static class TapTapShare {
        private final String title, contents, groupLabelId;

        TapTapShare(String title, String contents, String groupLabelId) {
            this.title = title;
            this.contents = contents;
            this.groupLabelId = groupLabelId;
        }

        public void share(Activity activity) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, contents)
                    .putExtra("group_label_id", groupLabelId);
            activity.startActivity(Intent.createChooser(send, title));
        }
    }
}
