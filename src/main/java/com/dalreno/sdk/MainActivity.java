/*
 * Hosts a web game inside a WebView and connects it to the VqsManager SDK for login, payment and
 * role reporting. onCreate registers the SDK listeners, checks phone and SMS permissions and then
 * asks the SDK to log in. A successful login stores the uid, loads the play page and builds a
 * signed login URL, which onPageFinished passes to the page's checkanLogin function. The page
 * calls back through the "android" bridge to log in, pay, report its role or log out. Replies to
 * the page go through evaluateJS. Role fields saved by an upload call are later read when paying.
 */
package com.dalreno.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.http.PlayerCallBackInterface;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static String TAG = "MainActivity";
    private PayListener payListener;
    private LoginListener loginListener;
    private LogOutListener logOutListener;
    /**
     * Singleton SDK handle, set in initCallback; every lifecycle method and bridge call uses it,
     * so initCallback must run first.
     */
    private VqsManager vqsManager;
    /**
     * Set only by LoginSuccess; loadGameUrl reads it to decide whether to load the game.
     */
    private String uid;
    private ImageView imv;
    private WebView webView;
    private String token;
    private int amount;//充值金额
    private String subject;//充值描述
    /**
     * The role fields are filled by sdk_upload; until the page calls upload they stay null, and
     * sdk_pay then sends a null role name.
     */
    private String cproleid;
    private String rolelevel;
    private String srvid;
    private String srvidname;//角色所在区服名称
    private String rolename;
    /**
     * Built by initGameEngine as the play URL with "/play" changed to "/login", plus re-signed
     * query parameters; onPageFinished sends it to the page after every load.
     */
    private String login_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Listeners and the SDK are set up before the permission check because that check may
        // start a login at once. The login is posted to the main looper, so it runs after onCreate
        // returns, when initView has already set imv and webView.
        initCallback();
        checkPermission();//检测权限是否获取，如果全都获取了则去初始化sdk
        initView();
    }

    /**
     * 检测各种权限是否获取
     */
    private void checkPermission() {
        try{
            // All three permissions must be granted to skip the request; a single missing one asks
            // for the whole set again under request code 1.
            int phoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int readSMSPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
            int readNumPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS);

            if (phoneStatePermission == PackageManager.PERMISSION_GRANTED && readSMSPermission == PackageManager.PERMISSION_GRANTED && readNumPermission == PackageManager.PERMISSION_GRANTED) {
                //如果全都获取了，那就直接调用sdk的初始化方法
                initQishiSdk();
            } else {
                //否则请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS}, 1);
            }
        }catch (Exception e){
            // Any failure while checking, for example a permission name the platform lacks, falls
            // back to asking for all three.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS}, 1);
        }

    }

    /**
     * 初始化sdk并发起登录
     */
    private void initQishiSdk() {
        // Posting defers the login until the current main-thread work, including the rest of
        // onCreate, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                vqsManager.login();
            }
        });
    }

    /**
     * 所需权限获取的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, READ_PHONE_STATE, decides; the SMS and phone-number results and
        // the request code are not looked at. An empty result array counts as denied.
        int phoneStatePermission = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        if (phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
            initQishiSdk();
        } else {
            // Denial ends the whole process, so the app cannot run without the phone-state
            // permission.
            System.exit(0);
            finish();
        }
    }


    /**
     * 初始化WebView 的View element
     */
    private void initView() {
        imv = findViewById(R.id.qk_img_loading);
        // Both resource strings must hold integers or parseInt throws and onCreate fails. A value
        // of 1 shows the loading image; anything else hides it.
        if (Integer.parseInt(getString(R.string.zy_exist_bg)) == 1) {
            imv.setVisibility(View.VISIBLE);
        } else {
            imv.setVisibility(View.GONE);
        }

        // A value of 0 selects v_bg; any other value selects h_bg.
        if (Integer.parseInt(getString(R.string.zy_app_orientation)) == 0) {
            imv.setImageResource(R.mipmap.v_bg);
        } else {
            imv.setImageResource(R.mipmap.h_bg);
        }

        webView = findViewById(R.id.root_web_view);
        configWebViewClient(webView);

        WebSettings webSettings = webView.getSettings();
        // The page relies on JavaScript and DOM storage, and the bridge added below works only
        // with JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()，默认为false
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setEnableSmoothTransition(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false); //音视频不需要用户点击
        }

        webView.setVisibility(View.VISIBLE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //供网页通过 window.android 调用的接口
        webView.addJavascriptInterface(new Object() {
            // Methods marked with this annotation are callable from the page as window.android.pay
            // and so on. The page's JSON text is handed on unparsed.
            @JavascriptInterface
            public void pay(String json_str) {
                Log.d(TAG, "pay: ==>" + json_str);
                sdk_pay(json_str);
            }

            @JavascriptInterface
            public void upload(String json_str) {
                // Saves role data for later payments and reports it to the SDK.
                sdk_upload(json_str);
            }

            @JavascriptInterface
            public void logout() {
                Log.w(TAG, "logout--------------->");
                //网页在后台线程调用，对话框须在UI线程创建
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // The dialog cannot be dismissed, so the OK button is the only way out.
                        builder.setCancelable(false);
                        builder.setTitle("温馨提示");
                        builder.setMessage("您的账号在其他设备上登录,点击确定退出游戏");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity is finished and then the process ends, so no other
                                // screen of the app stays alive.
                                finish();
                                System.exit(0);
                            }
                        });
                        builder.show();
                    }
                });
            }

            @JavascriptInterface
            public void checkanLoginCallback(String data) {

                Log.w(TAG, "------checkanLoginCallback--------->" + data);
                // The page answers checkanLogin here; the reply is parsed and, on success, sent
                // back to the page as g2bLogin.
                g2bLoginGame(data);
            }
        }, "android");


    }

    /**
     * 登录成功后的回调，做相应的页面跳转
     */
    private void loadGameUrl() {
        imv.setVisibility(View.GONE);
        // An empty uid loads nothing. Otherwise the URL is the app URL plus "?user_id=" and the
        // uid, then the "&time=...&sdk_sign=..." suffix from sign(), which begins with "&".
        if (uid.length() > 0) {
            //如果登录返回的uid不为空，说明是登录成功的，所以就跳转到游戏页面
            String url = getString(R.string.zy_app_url) + "?user_id=" + uid + sign();
            Log.w(TAG, "url--->" + url);
            initGameEngine(webView, url);
        }
    }

    /**
     * 设置sdk的角色信息
     */
    private void setGameInfo() {
        //角色当前等级
        String roleLevel = "lvl";
        //角色名称
        String rolename = "nickname";
        //游戏角色id[必须]
        String playerid = "playerid";
        //角色所在服务器
        String servicename = "servicename";
        //角色游戏币
        String diamonds = "diamonds";
        //角色所在帮派名称
        String gang = "gang";
        //角色职业
        String profession = "profession";
        //角色vip等级
        String viplvl = "viplvl";
        //游戏名称
        String gamename = "gamename";

        // Arguments are passed as id, name, profession, level, gang, diamonds, VIP level, game
        // name, server, not in the order they are declared above.
        vqsManager.setGameInfo(playerid, rolename, profession, roleLevel, gang, diamonds, viplvl, gamename, servicename);
    }

    /**
     * 获取sdk的角色信息
     */
    private void getGameInfo() {
        // Both callbacks are empty, so the SDK's role data is read and then dropped.
        vqsManager.getGameInfo(new PlayerCallBackInterface() {
            @Override
            public void onFailure(String s) {

            }

            @Override
            public void onSuccess(String roleid, String rolename, String profession, String roleLevel, String gang, String diamonds, String viplvl, String gamename, String servicename) {
            }
        });
    }

    /**
     * 初始化各种回调接口
     */
    private void initCallback() {
        loginListener = new LoginListener() {

            @Override
            public void LoginSuccess(String result, String userID, String username, String logintime, String sign) {
                Log.w(TAG, "uid-->" + userID);
                // The uid must be stored before loadGameUrl, which reads it.
                uid = userID;
                loadGameUrl();
            }

            @Override
            public void LoginFailure(String error_code) {

            }
        };
        payListener = new PayListener() {
            @Override
            public void PaySuccess(String result) {


            }

            @Override
            public void PayFailure(String error_code) {

            }

            @Override
            public void PayCancel(String error_code) {

            }
        };
        logOutListener = new LogOutListener() {
            @Override
            public void LogOut(String result) {
                Log.w(TAG, "-------------->退出游戏<--------------");
            }
        };
        vqsManager = VqsManager.getInstance();
        // The SDK keeps this activity and both listeners; the logout listener is registered
        // separately afterwards.
        vqsManager.init(this, loginListener, payListener);
        vqsManager.setLogOutListerner(logOutListener);
    }

    /*
    注销登录。
     */
    public void cancel(View view) {
        Log.w(TAG, "注销");
        // Its View parameter lets a layout use it as an onClick handler.
        vqsManager.LogOut();
    }

    /**
     * 生命周期管理
     */
    @Override
    protected void onResume() {
        // The SDK hears each lifecycle event before the framework callback runs.
        vqsManager.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        vqsManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        vqsManager.onStop();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        vqsManager.onDestroy();
        super.onDestroy();
    }


    private String sign() {
        String system_version, model, md5_code = "";
        //获取设备id
        String device_id = "";
        //上线时间之前不上传设备id
        String data_src = getString(R.string.oneline_time);
        // The release date resource must be in yyyyMMdd form; if it fails to parse, the exception
        // is caught and device_id stays empty.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date();
        try {
            Date oneline_date = simpleDateFormat.parse(data_src);
            long oneline_time = oneline_date.getTime();
            // Before that date, counted from midnight local time, no device id is sent; from then
            // on the ANDROID_ID setting is used.
            if (curDate.getTime() < oneline_time) {
                Log.e("WZWSSnb", "");
                device_id = "";
            } else {
                device_id = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
                Log.e("WZWSS", device_id);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Seconds, not milliseconds: a clock of 12345 ms gives "12".
        String time = System.currentTimeMillis() / 1000 + "";
        String app_key = getString(R.string.sign_key);
        try {
            // The signature is the MD5 of key, device id and time joined with no separator; if MD5
            // is unavailable it stays empty.
            md5_code = Md5.getMD5(app_key + device_id + time);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        model = SystemUtil.getSystemModel();
        system_version = SystemUtil.getSystemVersion();
        if (model == null) {
            model = "";
        }
        System.out.println("model---" + model);
        // The result starts with "&" so it can follow an existing "?user_id=" part; a null model
        // becomes empty, but a null system version is written as "null".
        String sub_str = "&time=" + time + "&device_id=" + device_id + "&sdk_sign=" + md5_code + "&system_version=" + system_version + "&phone_model=" + model;
        return sub_str;
    }


    
    private void configWebViewClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("----加载完毕");
                // Runs after every finished page load. Before initGameEngine has set login_url,
                // the page receives the text "null".
                evaluateJS("checkanLogin", login_url);
            }
        });
    }


    /**
     * 重新拼接url参数，并按参数名排序后重新计算sdk_sign
     */
    private String decodeParam(String url) {
        String app_key = getString(R.string.sign_key);
        // Everything after the first "?" is the query; with no "?", indexOf gives -1 and the whole
        // string is taken.
        String param_str = url.substring(url.indexOf("?") + 1);
        String param_ns[] = param_str.split("&");
        Map map = new TreeMap();
        List<String> sub_urls = new ArrayList<String>();
        for (int i = 0; i < param_ns.length; i++) {
            // A value that itself holds "=" keeps only its part before the second "=", and a pair
            // with no "=" gets an empty value.
            String vss[] = param_ns[i].split("=");
            System.out.println(vss);
            // Any old sdk_sign is dropped so that the new signature does not cover itself.
            if (!vss[0].equals("sdk_sign")) {
                String value = "";
                if (vss.length > 1) {
                    value = vss[1];
                }
                // The map keeps raw values for signing while the list keeps URL-encoded ones in
                // their original order. With a repeated key the map keeps the last value, but the
                // list keeps both pairs.
                map.put(vss[0], value);
                sub_urls.add(vss[0] + "=" + URLEncoder.encode(value));
                Log.e("GTA", vss[0]);
            }
        }

        // TreeMap iterates keys in ascending string order, which gives the signature a fixed
        // order.
        Iterator<String> iter = map.keySet().iterator();
        List vs = new ArrayList();

        while (iter.hasNext()) {
            String key = iter.next();
            String v = key + "=" + map.get(key);
            vs.add(v);
        }
        // Pairs are joined with no separator before the key is appended: "?b=2&a=1&sdk_sign=z"
        // signs "a=1b=2" plus the key.
        String device_sort_info = TextUtils.join("", vs) + app_key;
        System.out.println("device_sort_info--->" + TextUtils.join("", vs));
        String md5_sign = "";
        try {
            md5_sign = Md5.getMD5(device_sort_info);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String sub_sign = "sdk_sign=" + md5_sign;
        sub_urls.add(sub_sign);
        // The output keeps the original pair order with the new sdk_sign last, e.g.
        // "b=2&a=1&sdk_sign=" followed by the MD5.
        return TextUtils.join("&", sub_urls);

    }



    /**
     * 登录成功后对页面进行跳转，使用的是webview
     */

    private void initGameEngine(WebView webView,String url) {
        String play_url = getString(R.string.zy_app_url);
        // String.replace changes every "/play" in the app URL, not only the path segment.
        login_url=play_url.replace("/play","/login");

        Log.w("play_url",play_url);
        imv.setVisibility(View.GONE);
        // The play page is loaded without the signed parameters; the url argument is used only for
        // its query string.
        webView.loadUrl(play_url);
        // login_url is finished only here, after loading has begun; onPageFinished reads it, so it
        // must be complete before that page finishes.
        login_url += "?"+decodeParam(url);
        System.out.println("login_url--->"+login_url);
    }

    private void sdk_pay(String json_str) {
        Log.d(TAG, "sdk_pay: " + json_str);
        JSONObject data_json = null;
        String orderId = null;
        try {
            data_json = new JSONObject(json_str);
            // A "c" of 0 means success; any other code, or a missing key, ends without a payment,
            // and JSON errors are only printed.
            int c = data_json.getInt("c");
            if (c == 0) {
                //if no error ,get orderId and amount
                JSONObject d = data_json.getJSONObject("d");
                // Integer division truncates: an amount of 199 stores 1 in the field.
                amount = d.getInt("amount") / 100;
                orderId = d.getString("orderId");
                JSONObject data_info = d.getJSONObject("data");
                subject = data_info.getString("subject");

                Log.w(TAG, "pay-->orderid-->" + orderId + "roleid--->" + cproleid + "||money--->" + amount);
                // The SDK gets the amount unchanged as text, so 199 is sent as "199".
                String money = d.getInt("amount") + "";//以分为单位，不取整
                // The order id fills both order-related arguments, and the role name is the one
                // from the last upload.
                vqsManager.Pay(money, rolename, orderId, orderId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void sdk_upload(String json_str) {
        Log.w(TAG, "upload-->" + json_str);
        try {
            // Any missing key in "data" throws a JSONException, which is caught, so nothing after
            // it is saved or reported.
            JSONObject json_info = new JSONObject(json_str);
            JSONObject role_info = json_info.getJSONObject("data");
            String platform = role_info.getString("pfid");
            String channel_id = role_info.getString("action");
            srvid = role_info.getString("srvid");
            srvidname = role_info.getString("srvidname");
            rolename = role_info.getString("rolename");
            cproleid = role_info.getString("cproleid");
            rolelevel = role_info.getString("rolelevel");

            Log.w(TAG, "upload-->roleid--->" + cproleid + "||server--->" + srvid);
            // Only the role id, name, level and server name come from the page; the other
            // arguments are fixed text.
            vqsManager.setGameInfo(cproleid, rolename, "profession", rolelevel, "gang", "diamonds", "0", "不思议地下城", srvidname);
            // Each of the three actions is matched but does nothing further; any other action is
            // ignored.
            switch (channel_id) {//进入游戏,创建角色,角色升级
                case "enterGame":
                    break;
                case "create_role":
                    break;
                case "level_up":
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void g2bLoginGame(String json_str) {
        JSONObject data_json = null;
        try {
            data_json = new JSONObject(json_str);
            // A "c" of 0 means success and the reply carries "d.openId"; any other code shows the
            // reply's "m" text.
            int c = data_json.getInt("c");
            if (c == 0) {
                //如果没有错误,可以获取到openId
                JSONObject d = data_json.getJSONObject("d");
                String openId = d.getString("openId");
                // The game URL is the app URL with "/play" changed to "/game", plus the openId as
                // a query parameter.
                String url_str = getString(R.string.zy_app_url).replace("/play", "/game") + "?openId=" + openId;
                JSONObject data_obj = new JSONObject();
                // The page receives one JSON object holding the URL, the openId and a fixed
                // platform tag.
                data_obj.put("url", url_str);
                data_obj.put("data", openId);
                data_obj.put("platform", "wd");//平台标识
                evaluateJS("g2bLogin", data_obj.toString());


            } else {
                //出错时弹窗提示(在UI线程)
                final String m = data_json.getString("m");
                // The dialog is built on the UI thread because this method is called from the
                // bridge thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle("温馨提示");
                        alertDialog.setMessage(m);
                        alertDialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                });


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Calls a global JavaScript function in the page with one string argument. WebView may only be
     * used from its own thread, so the call is posted to the UI thread.
     */
    public void evaluateJS(final String method, final String param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //参数作为转义后的JS字符串传入，避免注入
                String js_str ="javascript:" +method+"("+JSONObject.quote(String.valueOf(param))+");";
                // JSONObject.quote escapes quotes, backslashes and control characters, and
                // String.valueOf turns null into the text "null". Below API 19 the script is never
                // run, since only evaluateJavascript is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    System.out.println("js_str--->"+js_str);
                    webView.evaluateJavascript(js_str, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("value---"+value);
                        }
                    });
                }
            }
        });
    }

}
