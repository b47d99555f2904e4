// Stand-in for the Kuaishou attribution SDK's OAID source (com.kwai.monitor.log).
package com.kwai.monitor.log;

public interface OAIDProxy {
    String getOAID();
}
