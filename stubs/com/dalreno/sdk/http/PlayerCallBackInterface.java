// 渠道SDK的替身(stand-in)：角色信息回调
package com.dalreno.sdk.http;

public interface PlayerCallBackInterface {
    void onFailure(String s);

    void onSuccess(String roleid, String rolename, String profession, String roleLevel, String gang, String diamonds, String viplvl, String gamename, String servicename);
}
