// Stand-in for the device-id SDK's id supplier (com.bun.miitmdid.interfaces).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
