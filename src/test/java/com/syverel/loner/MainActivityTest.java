/*
 * Drives MainActivity's static entry points the way a host would call them and checks three
 * outputs: the messages logged under the tag "Unity", MainActivity's own log lines under "Loner",
 * and the order keys kept in its "orderInfo" preferences. Login and order tests call Init first,
 * so a token exists before CheckLogin or a purchase runs, and their results depend on the ucenter
 * server answering. Purchases may answer from another thread, so those tests wait through
 * awaitUnity, while the WeChat tests read what was sent right after the call returns.
 */
package com.syverel.loner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each call of MainActivity as Android and Unity make it; the server is stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed head of every purchase callback; a test appends the quoted result and the closing
     * brace, e.g. PURCHASE + "\"1\"}" for result 1.
     */
    private static final String PURCHASE = "Platform.Callback {\"protocol\":\"21\",\"result\":";

    /**
     * Read by the tests to see whether the ZFB and WX order id and time keys are still kept after
     * a purchase.
     */
    private SharedPreferences orders;

    @Before
    public void start() {
        // resultStatus is static, so it is reset here and a status such as "9000" set by one test
        // does not carry into the next.
        PayTask.resultStatus = "6001";
        // setup() takes the activity through create, start and resume, so its lifecycle has run
        // before any static call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        orders = activity.getSharedPreferences("orderInfo", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the messages in the order they were logged; the empty checks in the tests rely on this
     * list holding only the current test's messages.
     */
    private static List<String> sentToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Matches by prefix, so any text after a word such as "CheckLoginOK" is ignored.
     */
    private static boolean logged(String prefix) {
        return logged("Loner", prefix);
    }

    private static boolean logged(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    /** Runs the main looper until a message reaches Unity, for a few seconds at most. */
    private static String awaitUnity() throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; each round idles the main looper so a
        // result posted to it from a worker thread gets run.
        for (int i = 0; i < 100 && sentToUnity().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> messages = sentToUnity();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    public void toastShowsTheTip() {
        MainActivity.Toast("Saved", "details");
        // Idles the main looper so anything the call posted to it has run before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callUnitySendsTheProtocolAsAStringAndDataOnlyWhenGiven() throws Exception {
        // The int protocol 21 arrives as the string "21", and with null data the message has no
        // "data" key.
        MainActivity.CallUnity(21, "0", null);
        MainActivity.CallUnity(10, "OK", new JSONObject().put("uid", "7"));
        assertEquals(List.of(PURCHASE + "\"0\"}",
                "Platform.Callback {\"protocol\":\"10\",\"result\":\"OK\",\"data\":{\"uid\":\"7\"}}"), sentToUnity());
    }

    @Test
    public void initLogsInAndCheckLoginAcceptsOnlyThatToken() {
        MainActivity.Init("device-1");
        String token = MainActivity.LJ_TOKEN;
        assertNotNull(token);
        MainActivity.CheckLogin();
        assertTrue(logged("CheckLoginOK"));

        // An empty device id makes the server answer NO_DEVICE_ID; the token from the first Init
        // must survive that failure.
        MainActivity.Init("");
        assertTrue(logged("HideLoginFail"));
        assertEquals(token, MainActivity.LJ_TOKEN);

        // A token the server never issued, so its checkLogin answers TOKEN_INVALID.
        MainActivity.LJ_TOKEN = "forged";
        MainActivity.CheckLogin();
        assertTrue(logged("CheckLoginFail"));
    }

    @Test
    public void purchaseZFBEndsUnpaidAndDropsTheOrder() throws Exception {
        MainActivity.Init("device-1");
        // With the default status "6001" the purchase ends unpaid: Unity gets "13579" and both ZFB
        // keys are removed.
        MainActivity.PurchaseZFB("gem_60", "1");
        assertEquals(PURCHASE + "\"13579\"}", awaitUnity());
        assertTrue(logged("GetPayOrderOK"));
        assertFalse(orders.contains("ZFBOrderID"));
        assertFalse(orders.contains("ZFBOrderTime"));
    }

    @Test
    public void purchaseZFBKeepsASuccessThatTheServerDoesNotConfirm() throws Exception {
        // "9000" is Alipay's success status, but the server still reports pay_status 0, so the
        // order stays stored and Unity gets "1".
        PayTask.resultStatus = "9000";
        MainActivity.Init("device-1");
        MainActivity.PurchaseZFB("gem_60", "1");
        assertEquals(PURCHASE + "\"1\"}", awaitUnity());
        assertTrue(orders.contains("ZFBOrderID"));
    }

    @Test
    public void purchaseZFBGivesOneForAnOrderThatTheServerRefuses() throws Exception {
        MainActivity.Init("device-1");
        // An empty product id makes the server refuse with NO_PRODUCT, so no order is stored and
        // Unity gets "1".
        MainActivity.PurchaseZFB("", "1");
        assertEquals(PURCHASE + "\"1\"}", awaitUnity());
        assertFalse(orders.contains("ZFBOrderID"));
    }

    @Test
    public void purchaseWXStoresTheOrderAndHandsItToWeChat() {
        MainActivity.Init("device-1");
        MainActivity.PurchaseWX("gem_60", "1");
        assertFalse(orders.getString("WXOrderID", "").isEmpty());
        assertTrue(orders.getLong("WXOrderTime", 0) > 0);
        // With no WeChat installed, the real SDK refuses the request that it was handed.
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "sendReq failed"));
        // The result would come back from WeChat, which never answers here, so nothing reaches
        // Unity.
        assertTrue(sentToUnity().isEmpty());
    }

    @Test
    public void recheckOfAYoungUnpaidOrderGivesOneAndMakesNoNewOrder() {
        MainActivity.Init("device-1");
        MainActivity.PurchaseWX("gem_60", "1");
        String order = orders.getString("WXOrderID", null);
        // "0" checks the stored order again while it is fresh: Unity gets "1" once, since the
        // first call sent nothing, and the stored id stays the same.
        MainActivity.PurchaseWX("gem_60", "0");
        assertEquals(List.of(PURCHASE + "\"1\"}"), sentToUnity());
        assertEquals(order, orders.getString("WXOrderID", null));
    }

    @Test
    public void recheckOfAnOldUnpaidOrderDropsItAndMakesANewOne() {
        // Seeds an order 301000 ms (301 seconds) old; commit writes it before Init and the
        // purchase read it.
        orders.edit().putString("WXOrderID", "old").putLong("WXOrderTime", System.currentTimeMillis() - 301000).commit();
        MainActivity.Init("device-1");
        MainActivity.PurchaseWX("gem_60", "0");
        assertTrue(sentToUnity().isEmpty());
        // The default "old" also makes the assertion fail if no order is stored at all, so this
        // checks that a new order replaced the old one.
        assertNotEquals("old", orders.getString("WXOrderID", "old"));
    }
}
