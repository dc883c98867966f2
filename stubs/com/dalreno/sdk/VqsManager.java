// 渠道SDK(登录、支付)的替身(stand-in)：不连渠道服务器，只让本应用的代码能跑起来。
// 登录的账号取自系统属性 vqs.user；支付一律回答未付款。
package com.dalreno.sdk;

import android.app.Activity;
import android.util.Log;

import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;

public class VqsManager {

    private static final String TAG = "VqsManager";
    private static final VqsManager instance = new VqsManager();
    private LoginListener loginListener;
    private PayListener payListener;
    private LogOutListener logOutListener;
    private String[] role;//当前角色信息

    public static VqsManager getInstance() {
        return instance;
    }

    public void init(Activity activity, LoginListener loginListener, PayListener payListener) {
        this.loginListener = loginListener;
        this.payListener = payListener;
    }

    public void setLogOutListerner(LogOutListener logOutListener) {
        this.logOutListener = logOutListener;
    }

    /**
     * 登录系统属性 vqs.user 指定的账号，未指定则登录失败
     */
    public void login() {
        String user = System.getProperty("vqs.user");
        if (user == null || user.isEmpty()) {
            Log.w(TAG, "login failure: no vqs.user");
            loginListener.LoginFailure("no account");
            return;
        }
        String time = System.currentTimeMillis() / 1000 + "";
        Log.w(TAG, "login: " + user);
        loginListener.LoginSuccess("success", user, user, time, "");
    }

    public void setGameInfo(String roleid, String rolename, String profession, String roleLevel, String gang, String diamonds, String viplvl, String gamename, String servicename) {
        role = new String[]{roleid, rolename, profession, roleLevel, gang, diamonds, viplvl, gamename, servicename};
        Log.w(TAG, "setGameInfo: " + String.join(",", role));
    }

    public void getGameInfo(PlayerCallBackInterface callBack) {
        if (role == null) {
            callBack.onFailure("no role");
        } else {
            callBack.onSuccess(role[0], role[1], role[2], role[3], role[4], role[5], role[6], role[7], role[8]);
        }
    }

    /**
     * 替身没有支付通道：记录订单后回答未付款
     */
    public void Pay(String money, String rolename, String orderId, String extra) {
        Log.w(TAG, "Pay: money=" + money + " role=" + rolename + " order=" + orderId + " extra=" + extra + " -> unpaid");
        payListener.PayFailure("unpaid");
    }

    public void LogOut() {
        Log.w(TAG, "LogOut");
        logOutListener.LogOut("success");
    }

    public void onResume() {
        Log.w(TAG, "onResume");
    }

    public void onPause() {
        Log.w(TAG, "onPause");
    }

    public void onStop() {
        Log.w(TAG, "onStop");
    }

    public void onDestroy() {
        Log.w(TAG, "onDestroy");
    }
}
