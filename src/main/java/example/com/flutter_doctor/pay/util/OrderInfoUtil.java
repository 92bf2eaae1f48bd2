/*
 * buildOrderParamMap assembles the fixed request fields plus a JSON biz_content for one order. The
 * same map then feeds buildOrderParam, which gives the URL-encoded query, and getSign, which gives
 * a ready "sign=..." pair to append to it. getSign signs raw values sorted by key, while
 * buildOrderParam encodes values in the map's own order. As a result, the signed text and the sent
 * text differ in encoding and in order.
 */
package example.com.flutter_doctor.pay.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Builds an app-pay order's parameters and its sign. */
public class OrderInfoUtil {

  public static Map<String, String> buildOrderParamMap(String appId, boolean rsa2, String amount,
                                                       String outTradeNo) {
    Map<String, String> params = new HashMap<>();
    params.put("app_id", appId);
    params.put("method", "alipay.trade.app.pay");
    params.put("charset", "utf-8");
    params.put("sign_type", rsa2 ? "RSA2" : "RSA");
    // The timestamp comes from the device clock in its default time zone at build time; Locale.US
    // keeps the digits ASCII.
    params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    params.put("version", "1.0");
    try {
      // biz_content is a JSON string stored as one parameter value, so it is URL-encoded as a
      // whole later.
      params.put("biz_content", new JSONObject()
          .put("total_amount", amount)
          .put("out_trade_no", outTradeNo)
          .put("product_code", "QUICK_MSECURITY_PAY")
          .put("subject", "order " + outTradeNo)
          .toString());
    } catch (JSONException e) {
      // The checked JSONException is rethrown unchecked so callers do not have to declare it.
      throw new IllegalArgumentException(e);
    }
    return params;
  }

  /** The parameters as key=URL-encoded value pairs joined by &. */
  public static String buildOrderParam(Map<String, String> map) {
    // HashMap iteration order is unspecified, so the order of the pairs may vary from call to
    // call.
    List<String> pairs = new ArrayList<>();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      pairs.add(entry.getKey() + "=" + encode(entry.getValue()));
    }
    // Example: {a="1 2", b="x"} can give a=1+2&b=x, because URLEncoder turns spaces into +.
    return String.join("&", pairs);
  }

  /**
   * "sign=" and the URL-encoded signature of the pairs sorted by key, SHA256withRSA (rsa2) or SHA1withRSA
   * under the PKCS#8 private key in Base64; the signature is empty when the key does not parse.
   */
  public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
    // Sorting by key fixes the signed text regardless of map order; {version=1.0, app_id=x} signs
    // app_id=x&version=1.0.
    List<String> keys = new ArrayList<>(map.keySet());
    Collections.sort(keys);
    List<String> pairs = new ArrayList<>();
    for (String key : keys) {
      // Values go in raw here, not URL-encoded as in buildOrderParam.
      pairs.add(key + "=" + map.get(key));
    }
    String sign = "";
    try {
      Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
      // Bad Base64, a key that is not PKCS#8 RSA, or a missing algorithm all throw, and the catch
      // below leaves sign empty.
      signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
          new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT))));
      signature.update(String.join("&", pairs).getBytes("UTF-8"));
      // NO_WRAP keeps the Base64 signature on a single line with no line breaks.
      sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The signature is URL-encoded because Base64 output can contain +, / and =.
    return "sign=" + encode(sign);
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not reached in practice.
      throw new IllegalStateException(e);
    }
  }
}
