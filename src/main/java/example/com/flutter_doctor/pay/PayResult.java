/*
 * Copies the three entries of the payment SDK's raw result map once at construction; an absent key
 * leaves its field null.
 */
package example.com.flutter_doctor.pay;

import java.util.Map;

/** The payment SDK's result: resultStatus ("9000" when paid), result and memo. */
public class PayResult {
  private String resultStatus;
  private String result;
  private String memo;

  /**
   * rawResult must not be null, and later changes to the map are not seen by this object.
   */
  public PayResult(Map<String, String> rawResult) {
    resultStatus = rawResult.get("resultStatus");
    result = rawResult.get("result");
    memo = rawResult.get("memo");
  }

  public String getResultStatus() {
    return resultStatus;
  }

  public String getResult() {
    return result;
  }
}
