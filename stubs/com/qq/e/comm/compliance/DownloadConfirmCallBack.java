// Stand-in for the GDT ad SDK's answer to a download prompt.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
