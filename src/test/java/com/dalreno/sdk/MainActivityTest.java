/*
 * Robolectric tests drive MainActivity through launch, the permission result, page loading, the
 * page's "android" JavaScript bridge, dialogs, a button and the lifecycle. They check results
 * through shadows: the last loaded URL, the last evaluated javascript: call, the latest alert
 * dialog and log messages. The SDK account comes from the vqs.user system property, which is
 * cleared before each test and set by signedIn or by the test itself. callBridge runs bridge
 * methods off the main thread and then drains the main looper, so work the bridge posted is done
 * before any assertion reads results.
 */
package com.dalreno.sdk;

import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the launch test compares this array with the activity's permission request
     * using assertArrayEquals.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, READ_SMS, READ_PHONE_NUMBERS};

    @Before
    public void noAccount() {
        // System properties are JVM-wide and outlive a test, so without this an account set by an
        // earlier test would make login succeed where a test expects failure.
        System.clearProperty("vqs.user");
    }

    /**
     * Sets the account and grants the permissions before the activity is built. Callers then
     * expect the game URL to be loaded already, whereas the launch test, which grants nothing,
     * sees no URL. The final idle runs whatever setup posted to the main looper.
     */
    private MainActivity signedIn(String user) {
        System.setProperty("vqs.user", user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.root_web_view);
    }

    // 像网页一样调用 window.android 的方法：WebView 在它的后台线程上调用
    private static void callBridge(MainActivity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                m.invoke(bridge, (Object[]) args);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Bridge work posted to the main thread, such as dialogs or evaluated javascript:, only
        // runs once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 最近一次执行的 javascript:method("param"); 的参数
    private static String lastJsParam(MainActivity activity, String method) throws Exception {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // The script is the assertion message, so a failure shows what was actually evaluated.
        assertTrue(js, js.startsWith("javascript:" + method + "("));
        // The text between the first '(' and the last ')' is the argument; the trailing ';' is
        // left out. For javascript:g2bLogin("{\"url\":...}"); that is a JSON string literal, which
        // nextValue unescapes. An argument that is not a quoted string fails the String cast.
        return (String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue();
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        // ShadowLog keeps messages in the order they were logged until ShadowLog.clear, so results
        // include everything logged earlier in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    @Test
    public void launchShowsLoadingImageAndAsksPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView loading = activity.findViewById(R.id.qk_img_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // getCreatedFromResId checks that the image came from R.mipmap.v_bg and not from some
        // other drawable.
        assertEquals(R.mipmap.v_bg, shadowOf(loading.getDrawable()).getCreatedFromResId());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("android") != null);
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void grantedPermissionSignsInAndOpensGamePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One grant for each of the three permissions, in the same order as PERMISSIONS.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // 没有账号：登录失败，页面不加载
        activity.onRequestPermissionsResult(1, PERMISSIONS, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        // The same activity gets a second grant result with an account now set, and the test
        // expects this second attempt to load the page.
        System.setProperty("vqs.user", "player1");
        activity.onRequestPermissionsResult(1, PERMISSIONS, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.zy_app_url), shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.qk_img_loading).getVisibility());
    }

    @Test
    public void pageFinishedRunsCheckanLoginWithSignedUrl() throws Exception {
        // Set before the activity is built so that device_id in the login URL reads dev42.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, "dev42");
        MainActivity activity = signedIn("player1");
        WebView web = webView(activity);
        String playUrl = activity.getString(R.string.zy_app_url);
        assertEquals(playUrl, shadowOf(web).getLastLoadedUrl());

        // Robolectric loads no real page, so the test calls onPageFinished itself to trigger the
        // checkanLogin call.
        shadowOf(web).getWebViewClient().onPageFinished(web, playUrl);
        String loginUrl = lastJsParam(activity, "checkanLogin");
        // The login URL is the play URL with "/play" replaced by "/login", for example .../play
        // becomes .../login?user_id=player1&time=....
        assertTrue(loginUrl, loginUrl.startsWith(playUrl.replace("/play", "/login") + "?user_id=player1&time="));
        Uri uri = Uri.parse(loginUrl);
        // Uri keeps query names in order of appearance, so this also checks the parameter order.
        List<String> names = new ArrayList<>(uri.getQueryParameterNames());
        assertEquals(Arrays.asList("user_id", "time", "device_id", "system_version", "phone_model", "sdk_sign"), names);
        assertEquals("dev42", uri.getQueryParameter("device_id"));
        assertEquals(Build.VERSION.RELEASE, uri.getQueryParameter("system_version"));
        assertEquals(Build.MODEL, uri.getQueryParameter("phone_model"));

        // sdk_sign = MD5(按参数名排序的 name=value 连接 + sign_key)
        StringBuilder sorted = new StringBuilder();
        // TreeSet sorts the names as device_id, phone_model, sdk_sign, system_version, time,
        // user_id. Skipping sdk_sign gives
        // "device_id=dev42phone_model=...system_version=...time=...user_id=player1", with no
        // separators between pairs, and sign_key is appended to that.
        for (String name : new TreeSet<>(names)) {
            if (!name.equals("sdk_sign")) {
                sorted.append(name).append('=').append(uri.getQueryParameter(name));
            }
        }
        sorted.append(activity.getString(R.string.sign_key));
        byte[] digest = MessageDigest.getInstance("MD5").digest(sorted.toString().getBytes(StandardCharsets.UTF_8));
        // Same formatting as Md5.getMD5: 32 lowercase hex characters.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), uri.getQueryParameter("sdk_sign"));
    }

    @Test
    public void checkanLoginCallbackLogsInPageOrShowsError() throws Exception {
        MainActivity activity = signedIn("player1");
        // With c 0, the test expects g2bLogin with the play URL turned into .../game?openId=op9,
        // data set to the openId and platform set to "wd".
        callBridge(activity, "checkanLoginCallback", "{\"c\":0,\"d\":{\"openId\":\"op9\"}}");
        JSONObject data = new JSONObject(lastJsParam(activity, "g2bLogin"));
        assertEquals(activity.getString(R.string.zy_app_url).replace("/play", "/game") + "?openId=op9", data.getString("url"));
        assertEquals("op9", data.getString("data"));
        assertEquals("wd", data.getString("platform"));

        // A nonzero c shows the m text in a dialog titled 温馨提示.
        callBridge(activity, "checkanLoginCallback", "{\"c\":1,\"m\":\"服务器维护中\"}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle());
        assertEquals("服务器维护中", shadowOf(dialog).getMessage());

        // 坏的JSON只记日志
        callBridge(activity, "checkanLoginCallback", "not json");
        // callBridge did not throw and the latest dialog is still the one from above, so bad JSON
        // opens no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uploadedRoleGoesToSdkAndPayStaysUnpaid() throws Exception {
        MainActivity activity = signedIn("player1");
        // The expected log shows which fields reach setGameInfo: cproleid, rolename, rolelevel and
        // srvidname, with fixed values for the others. pfid and srvid do not appear in it.
        callBridge(activity, "upload", "{\"data\":{\"action\":\"enterGame\",\"pfid\":\"p1\",\"srvid\":\"s1\","
                + "\"srvidname\":\"一区\",\"rolename\":\"骑士甲\",\"cproleid\":\"r100\",\"rolelevel\":\"12\"}}");
        assertTrue(logs("VqsManager").contains("setGameInfo: r100,骑士甲,profession,12,gang,diamonds,0,不思议地下城,一区"));

        // c 不为0 或坏的JSON：不调用SDK支付
        callBridge(activity, "pay", "{\"c\":1,\"m\":\"下单失败\"}");
        // Truncated JSON: like c 1 above, the test expects no Pay call.
        callBridge(activity, "pay", "{");
        callBridge(activity, "pay", "{\"c\":0,\"d\":{\"amount\":650,\"orderId\":\"o77\",\"data\":{\"subject\":\"60钻石\"}}}");
        List<String> pays = new ArrayList<>();
        for (String msg : logs("VqsManager")) {
            if (msg.startsWith("Pay")) {
                pays.add(msg);
            }
        }
        // Only the c 0 order reaches Pay: amount 650 as money, the role name uploaded above, and
        // orderId as both order and extra. The stub always answers unpaid, and the subject is not
        // passed on.
        assertEquals(Arrays.asList("Pay: money=650 role=骑士甲 order=o77 extra=o77 -> unpaid"), pays);
    }

    @Test
    public void pageLogoutShowsDialogThatCannotBeCancelled() throws Exception {
        MainActivity activity = signedIn("player1");
        callBridge(activity, "logout");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", shadowOf(dialog).getTitle());
        // Not cancelable, so back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void cancelButtonLogsOutOfSdk() {
        MainActivity activity = signedIn("player1");
        // Depends on layout order: the button is the third child of the WebView's parent, so
        // reordering that layout breaks this lookup.
        Button button = (Button) ((ViewGroup) webView(activity).getParent()).getChildAt(2);
        assertEquals("注销", button.getText().toString());
        button.performClick();
        // Only the activity's exit log line is checked.
        assertTrue(logs("MainActivity").contains("-------------->退出游戏<--------------"));
    }

    @Test
    public void lifecycleReachesSdk() {
        // With no permissions granted, setup still takes the activity through onResume, which the
        // stub logs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logs("VqsManager").contains("onResume"));
        // Clearing first means the exact list below has to come from pause, stop and destroy, each
        // forwarded once in that order.
        ShadowLog.clear();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onPause", "onStop", "onDestroy"), logs("VqsManager"));
    }
}
