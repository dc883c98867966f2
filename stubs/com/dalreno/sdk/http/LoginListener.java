// 渠道SDK的替身(stand-in)：登录回调
package com.dalreno.sdk.http;

public interface LoginListener {
    void LoginSuccess(String result, String userID, String username, String logintime, String sign);

    void LoginFailure(String error_code);
}
