// Stand-in for the Alipay SDK (not served): a billing stand-in that answers every payment unpaid (6001, cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean answerPaidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes the following payments answer paid (9000) instead of cancelled. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaidForTest = paid;
    }

    /** Blocks like the real call; run it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (answerPaidForTest) {
            result.put("resultStatus", "9000");
            result.put("memo", "paid");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "cancelled");
        }
        result.put("result", "");
        return result;
    }
}
