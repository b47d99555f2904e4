// Stand-in for the device-id SDK's result listener (com.bun.miitmdid.interfaces).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
