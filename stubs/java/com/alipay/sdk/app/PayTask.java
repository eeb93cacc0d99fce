// Billing stand-in for the Alipay SDK's PayTask, which is not served. Nothing is paid: payV2
// answers with the status in resultStatus, "6001" (the payer left without paying). Only tests
// set it to another Alipay status.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.i("PayTask", "payV2 " + orderInfo);
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        return result;
    }
}
