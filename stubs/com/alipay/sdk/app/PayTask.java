// Stand-in for the payment SDK's PayTask: the payment service is not here, so every order answers
// unpaid ("6001", cancelled). Only a test's own call to answerForTest may change that.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  private static volatile String resultStatus = "6001";

  public PayTask(Activity activity) {
  }

  /** For tests alone: the status that the following payments answer. */
  public static void answerForTest(String status) {
    resultStatus = status;
  }

  /**
   * Ignores orderInfo and showPayLoading, unlike the SDK, which sends the order to its payment
   * service.
   */
  public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", resultStatus);
    result.put("result", "");
    result.put("memo", "9000".equals(resultStatus) ? "" : "payment cancelled: no payment service here");
    return result;
  }
}
