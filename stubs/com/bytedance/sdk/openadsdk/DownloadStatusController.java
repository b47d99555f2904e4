// Stand-in for the CSJ ad SDK's download control: toggles pause/resume, or cancels.
package com.bytedance.sdk.openadsdk;

public interface DownloadStatusController {
    void changeDownloadStatus();

    void cancelDownload();
}
