/*
 * Filled by Gson from coupon/list. The list is null when the answer has none.
 */
package com.zenrotor.sdkmaster.model;

import java.util.List;

/** The member's coupons. */
public class JuanList {
    private List<JuanDetails> list;

    public List<JuanDetails> getList() {
        return list;
    }
}
