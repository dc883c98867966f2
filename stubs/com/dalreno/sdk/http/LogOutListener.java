// 渠道SDK的替身(stand-in)：注销回调
package com.dalreno.sdk.http;

public interface LogOutListener {
    void LogOut(String result);
}
