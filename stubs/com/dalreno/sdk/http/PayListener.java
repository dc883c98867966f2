// 渠道SDK的替身(stand-in)：支付回调
package com.dalreno.sdk.http;

public interface PayListener {
    void PaySuccess(String result);

    void PayFailure(String error_code);

    void PayCancel(String error_code);
}
