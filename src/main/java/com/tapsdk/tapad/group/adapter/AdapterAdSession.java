/*
 * The common contract of loaded provider ads: the core reads their price and validity, reports
 * auction wins and losses back, attaches an event sink and releases them with destroy.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.Map;

/**
 * Base of every loaded provider ad that an adapter hands to the core.
 */
public interface AdapterAdSession {
    void setEventSink(AdapterAdEventSink eventSink);

    Map<String, Object> getMetadata();

    boolean isValid();

    long getPrice();

    void sendWin(long winPrice, long claimedSecPrice, String competeType);

    void sendLoss(long winPrice, String lossType, String reason);

    void destroy();
}
