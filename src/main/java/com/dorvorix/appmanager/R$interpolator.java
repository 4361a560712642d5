/*
 * Four interpolator resource ids, type byte 0x0B, entries 0 to 3 in name order from 2131427328.
 */
package com.dorvorix.appmanager;

public final class R$interpolator {
    public static final int mtrl_fast_out_linear_in = 2131427328;
    public static final int mtrl_fast_out_slow_in = 2131427329;
    public static final int mtrl_linear = 2131427330;
    public static final int mtrl_linear_out_slow_in = 2131427331;
}
