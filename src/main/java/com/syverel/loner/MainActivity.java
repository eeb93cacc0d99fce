/*
 * Bridges a Unity game to an account server and to WeChat and Alipay payments, with Unity calling
 * the static methods. onCreate must run first to store the activity and the "orderInfo"
 * preferences. Init then creates the WeChat API, reloads each channel's pending order id and time,
 * and fetches the bearer token by implicit login. A purchase asks the server for a pay order
 * through GetPayOrder, which records the order id and time in static fields and preferences, then
 * hands the order info to the payment SDK. Results go back to Unity as JSON through CallUnity.
 */
package com.syverel.loner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity{
    /**
     * Numeric codes sent to Unity as the "protocol" field; in this class only Purchase (21) is
     * sent.
     */
    public enum ProtocolEnum
    {
        Login(10),
        Logout(11),
        QueryProduct(20),
        Purchase(21),
        RestoreProducts(22),
        VideoAD(30),
        LoadAchievements(40),
        CompleteAchievement(41),
        RevealAchievement(42),
        UploadData(43),
        DownloadData(44);
    
        private int __value = 0;

        private ProtocolEnum(int value){
            this.__value = value;
        }

        public int value(){
            return __value;
        }
    }
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * The Alipay handler maps one result code to this same string, though it compares against the
     * literal rather than this constant.
     */
    public static final String PURCHASE_CANCEL = "13579";
    public static final String LJ_URL = "https://ucenter.example/api";
    public static final String LJ_APP_ID = "YOUR_APP_ID";
    /**
     * Set by Init after a successful implicit login and null until then; every request built with
     * sendToken true puts it in the Authorization header.
     */
    public static String LJ_TOKEN;

    /**
     * Tags the Alipay result message so the handler ignores any other message.
     */
    private static final int _ZFBMessage = 222;
    /**
     * 300000 ms, five minutes, is how long an unpaid pending order is reported as "1" and kept. An
     * older one is removed and a new order is created instead.
     */
    private static final int _ClearOrderInfoTime = 300000;
    private static MainActivity _Instance;
    private static IWXAPI _wxAPI;
    /**
     * Each channel has an id and time pair, and a time above 0 marks a pending order. Both values
     * are mirrored to preferences so a pending order survives a restart.
     */
    private static SharedPreferences _SP;
    private static String _ZFBOrderID;
    private static long _ZFBOrderTime;
    private static String _WXOrderID;
    private static long _WXOrderTime;

    /**
     * Receives the result map that the payment thread in PurchaseZFB posts, and reports it to
     * Unity.
     */
    private static Handler _ZFBHandler = new Handler() { public void handleMessage(Message msg) {
        if(msg.what != _ZFBMessage){return;}

        Map<?, ?> __data = (Map<?, ?>) msg.obj;
		// The status is either the SDK's code or "1", which PurchaseZFB puts in when the server
		// did not confirm a reported success.
		String __status = (String)__data.get("resultStatus");

        Log.e("Loner", "ZFBHandler: " + __status);

        // Map Alipay result codes to the game's result codes
        if(__status.equals("6001")){__status = "13579";}
        else if(__status.equals("9000")){__status = "0";}
		// After mapping, only "13579", "0" and "4000" clear the stored Alipay order. Any other
		// status, including "1", leaves it in preferences.
		if(__status.equals("13579") || __status.equals("0") || __status.equals("4000")){
            RemoveOrderInfo("ZFBOrderID", "ZFBOrderTime");
        }
        // The mapped status goes to Unity, so "9000" arrives as "0" and "6001" as "13579".
        PurchaseFinish(__status, 5);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("Loner", "onCreateXXXX");
        _Instance = this;
        // Must run before Init or any purchase, since they read and write _SP.
        _SP = getSharedPreferences("orderInfo", MODE_PRIVATE);
    }

    /**
     * Returns the order_info string from the server's data for the given channel, or null if there
     * is no response, the result is not OK, or anything throws. Channel 2 writes the WeChat fields
     * and any other value writes the Alipay ones. The order is recorded before order_info is read,
     * so a response missing order_info still leaves a stored order but returns null.
     */
    private static String GetPayOrder(String productID, int payChannel){
        String __payOrder = null;
        try
        {
            JSONObject __postData = new JSONObject();
            __postData.put("product_id", productID);
            __postData.put("order_type", 1);
            __postData.put("pay_channel", payChannel);
            __postData.put("channel", 0);
            __postData.put("server_id", "0");
            
            JSONObject __result = GetPostResult("/pays/createPayOrder", true, __postData);
            if(__result == null)
            {return __payOrder;}

            String __status = __result.getString("result");
            if(__status.equals("OK"))
            {
                SharedPreferences.Editor __spEditor = _SP.edit();
                if(payChannel == 2)
                {
                    _WXOrderID = ( __result.getJSONObject("data")).getString("order_id");
                    __spEditor.putString("WXOrderID", _WXOrderID);
                    _WXOrderTime = System.currentTimeMillis();
                    __spEditor.putLong("WXOrderTime", _WXOrderTime);
                }
                else
                {
                    _ZFBOrderID = ( __result.getJSONObject("data")).getString("order_id");
                    __spEditor.putString("ZFBOrderID", _ZFBOrderID);
                    _ZFBOrderTime =System.currentTimeMillis();
                    __spEditor.putLong("ZFBOrderTime", _ZFBOrderTime);
                }
                // commit writes synchronously, so the pending order is on disk before payment
                // starts.
                __spEditor.commit();
                Log.e("Loner", "GetPayOrderOK: " + __result.toString());
                __payOrder = ( __result.getJSONObject("data")).getString("order_info");
            }
            else
            {
               Log.e("Loner", "GetPayOrder: " + __status + __result.toString()); 
            }
        }
        catch (Exception e)
        {
            Log.e("Loner", "GetPayOrderError: " + e.getMessage());
            e.printStackTrace();
        }
        return __payOrder;
    }

    /**
     * POSTs postData as JSON to LJ_URL plus method, with 20-second connect and read timeouts. It
     * blocks the calling thread. The parsed body is returned only on HTTP 200; any other status,
     * an I/O error or a body that is not JSON gives null.
     */
    private static JSONObject GetPostResult(String method, boolean sendToken, JSONObject postData)
    {
        JSONObject __result = null;
        HttpClient __httpClient = Util.getNewHttpClient();
        HttpPost httpPost = new HttpPost(LJ_URL + method);
        try
        {
            __httpClient.getParams().setParameter
            (CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            __httpClient.getParams().setParameter
            (CoreConnectionPNames.SO_TIMEOUT, 20000);

            httpPost.setHeader("appid", LJ_APP_ID);
            httpPost.setHeader("Accept", "application/vnd.bluefir.v1+json");
            // Init's implicit login passes false, since that call is what obtains the token.
            if(sendToken)
            {httpPost.setHeader("Authorization", "Bearer " + LJ_TOKEN);}
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(postData.toString()));
            HttpResponse response = __httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200)
            {
                __result = new JSONObject(EntityUtils.toString(response.getEntity()));
            }
            else
            {Log.e("Loner", "httpGet fail, status code = " + response.getStatusLine().getStatusCode());}
        }
        catch (Exception e)
        {
            Log.e("Loner", "GetPostResultError: " + e.getMessage());
            e.printStackTrace();
        }
        return __result;
    }

    /**
     * True only when the server answers "OK" and data.pay_status is 1. A null response, any other
     * status or an exception gives false.
     */
    private static boolean CheckPayOrder(String orderID, int payChannel)
    {
        boolean __v = false;
        try
        {
            JSONObject __postData = new JSONObject();
            __postData.put("order_id", orderID);
            __postData.put("pay_channel", payChannel);
            
            JSONObject __result = GetPostResult("/pays/checkPayOrder", true, __postData);
            if(__result == null)
            {
                Log.e("Loner", "CheckPayOrder: data is null");
                return __v;
            }

            String __status = __result.getString("result");
            if(__status.equals("OK"))
            {
                JSONObject __data = __result.getJSONObject("data");
                int payStatus = __data.getInt("pay_status");
                if(payStatus == 1)
                {__v = true;}
                else
                {Log.e("Loner", "CheckPayOrder: " + __status + __result.toString());}
            }
            else
            {Log.e("Loner", "CheckPayOrder: " + __status + __result.toString());}
        }
        catch (Exception e)
        {
            Log.e("Loner", "CheckPayOrderError: " + e.getMessage());
            e.printStackTrace();
        }
        return __v;
    }

    /**
     * With checkOrder "0" and a pending WeChat order, that order is checked first. If it is paid,
     * "0" is reported and it is cleared. If it is unpaid and younger than five minutes, "1" is
     * reported and no new order is made. If it is older, it is cleared and a new order is placed;
     * for example, one placed 200000 ms ago gives 200000 <= 300000, so "1" is reported.
     */
    public static void PurchaseWX(String itemID, String checkOrder)
    {
        Log.e("Loner", "PurchaseWX" + itemID + " " + checkOrder);

        if(_WXOrderTime > 0 && checkOrder.equals("0"))
        {
            if(CheckPayOrder(_WXOrderID, 2))
            {
                PurchaseFinish("0", 2);
                RemoveOrderInfo("WXOrderID", "WXOrderTime");
                return;
            }
            else if((System.currentTimeMillis() - _WXOrderTime) <= _ClearOrderInfoTime)
            {
                PurchaseFinish("1", 2);
                return;
            }
            else
            {RemoveOrderInfo("WXOrderID", "WXOrderTime");}
        }

        try
        {
            String __payInfo = GetPayOrder(itemID, 2);
            if(__payInfo != null)
            {
                // order_info is itself a JSON string holding the WeChat pay request fields.
                JSONObject __pi = new JSONObject(__payInfo);
                PayReq request = new PayReq();
                request.appId = __pi.getString("appid");
                request.partnerId = __pi.getString("partnerid");
                request.prepayId = __pi.getString("prepayid");
                request.nonceStr = __pi.getString("noncestr");
                request.timeStamp = __pi.getString("timestamp");
                request.packageValue = __pi.getString("package");
                request.sign = __pi.getString("sign");
                // Only sends the request; this method reports nothing to Unity on this path.
                _wxAPI.sendReq(request);
            }
        }
        catch(Exception e)
        {
            Log.e("Loner", "PurchaseWXError: " + e.getMessage());
            e.printStackTrace();
            // A malformed order_info, with a missing key or bad JSON, reports "1" and drops the
            // stored WeChat order.
            PurchaseFinish("1", 2);
            RemoveOrderInfo("WXOrderID", "WXOrderTime");
        }
    }

    /**
     * Wraps the protocol (as a string), result and data into one object for the "Callback" method
     * of Unity's "Platform" object. With org.json, putting a null data leaves out the "data" key.
     * If a put fails, the error is logged and the partial object is still sent.
     */
    public static void CallUnity(int protocol, String result, JSONObject data)
    {
        Log.e("Loner", "CallUnity: " + protocol + " " + result);
        JSONObject __data = new JSONObject();
        try
        {
            __data.put("protocol", String.valueOf(protocol));
            __data.put("result", result);
            __data.put("data", data);
        }
        catch (Exception e)
        {
            Log.e("Loner", "CallUnityFail:" + e.getMessage());
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("Platform", "Callback", __data.toString());
    }

    /**
     * Runs the same pending-order check as PurchaseWX, using channel 5 and the Alipay fields.
     */
    public static void PurchaseZFB(String productID, String checkOrder){
        Log.e("Loner", "PurchaseZFB" + productID + " " + checkOrder);

        if(_ZFBOrderTime > 0 && checkOrder.equals("0"))
        {
            if(CheckPayOrder(_ZFBOrderID, 5))
            {
                PurchaseFinish("0", 5);
                RemoveOrderInfo("ZFBOrderID", "ZFBOrderTime");
                return;
            }
            else if((System.currentTimeMillis() - _ZFBOrderTime) <= _ClearOrderInfoTime)
            {
                PurchaseFinish("1", 5);
                return;
            }
            else
            {RemoveOrderInfo("ZFBOrderID", "ZFBOrderTime");}
        }

        // Creating the order is a blocking network call made on the caller's thread, before the
        // payment thread starts.
        final String json = GetPayOrder(productID, 5);
        // A null order info reports "1" at once.
        if(json != null)
        {
            try
            {
                // payV2 blocks until payment ends, so it runs on a new thread and its result
                // returns through _ZFBHandler.
                Runnable payRunnable = new Runnable() { public void run()
                {
                    PayTask alipay = new PayTask(_Instance);
                    Map<String,String> result = alipay.payV2(json, true);
                    // A success reported by the SDK is confirmed with the server; if the server
                    // does not confirm it, the status becomes "1".
                    if("9000".equals(result.get("resultStatus")) && !CheckPayOrder(_ZFBOrderID, 5))
                    {
                        // The status is changed in a HashMap copy, not in the map the SDK
                        // returned.
                        result = new HashMap<String,String>(result);
                        result.put("resultStatus", "1");
                    }

                    Message msg = new Message();
                    msg.what = _ZFBMessage;
                    msg.obj = result;
                    _ZFBHandler.sendMessage(msg);
                }};
                
                new Thread(payRunnable).start();
            }
            catch(Exception e)
            {
                Log.e("Loner", "PurchaseZFBError: " + e.getMessage());
                e.printStackTrace();
                PurchaseFinish("1", 5);
                RemoveOrderInfo("ZFBOrderID", "ZFBOrderTime");
            }
        }
        else
        {PurchaseFinish("1", 5);}
    }

    /**
     * Removes only the two named preference keys; the static id and time fields keep their values.
     */
    public static void RemoveOrderInfo(String orderID, String orderTime)
    {
        SharedPreferences.Editor __spEditor = _SP.edit();
        __spEditor.remove(orderID);
        __spEditor.remove(orderTime);
        __spEditor.commit();
    }

    /**
     * Sends every purchase result to Unity as protocol 21 with no data; channel does not affect
     * the message.
     */
    public static void PurchaseFinish(String result, int channel)
    {
        CallUnity(ProtocolEnum.Purchase.value(), result, null);
    }

    /**
     * Needs _Instance and _SP from onCreate. Pending orders reload with defaults "" and 0, so a
     * time of 0 means there is no pending order. The login sends AndroidID as device_id and blocks
     * on the network; if it fails, LJ_TOKEN is not changed.
     */
    public static void Init(String AndroidID)
    {
        Log.e("Loner", "WXAPPID: " + WX_APP_ID);
        _wxAPI = WXAPIFactory.createWXAPI(_Instance, WX_APP_ID, true);
        _wxAPI.registerApp(WX_APP_ID);

        _WXOrderID = _SP.getString("WXOrderID", ""); 
        _WXOrderTime = _SP.getLong("WXOrderTime", 0);
        _ZFBOrderID = _SP.getString("ZFBOrderID", "");
        _ZFBOrderTime = _SP.getLong("ZFBOrderTime", 0);

        try
        {
            JSONObject __postData = new JSONObject();
            __postData.put("device_id", AndroidID);
            __postData.put("channel", 0);
            JSONObject __info = GetPostResult("/users/implicitLogin", false, __postData);
            if(__info == null)
            {Log.e("Loner", "HideLoginNoResult");}
            else
            {
                String __status = __info.getString("result");
                if(__status.equals("OK"))
                {
                    JSONObject __data = __info.getJSONObject("data");
                    LJ_TOKEN = __data.getString("access_token");
                    Log.e("Loner", "HideLoginOK");
                }
                else
                {Log.e("Loner", "HideLoginFail: " + __status);}
            }
        }
        catch (Exception e)
        {
            Log.e("Loner", "InitError: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only logs the server's answer; nothing is returned or sent to Unity.
     */
    public static void CheckLogin()
    {
        Log.e("Loner", "CheckLogin");
        try
        {
            JSONObject __info = GetPostResult("/users/checkLogin", true, new JSONObject());
            if(__info == null)
            {return;} 

            String __status = __info.getString("result");
            if(__status.equals("OK"))
            {Log.e("Loner", "CheckLoginOK ");}
            else
            {Log.e("Loner", "CheckLoginFail: " + __status);}
        }
        catch (Exception e)
        {
            Log.e("Loner", "CheckLoginError: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows tipM as a long toast on the UI thread; content is only logged.
     */
    public static void Toast(String tipM, String content)
    {
        Log.e("Loner", "Toast: " + tipM + "; " + content);
        _Instance.runOnUiThread(new Runnable(){ public void run() {
          Toast.makeText(_Instance, tipM, Toast.LENGTH_LONG).show();
        }});
    }
}
