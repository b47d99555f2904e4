// Stand-in for the open-source OAID reader's result callback (com.github.gzuliyujiang.oaid).
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
