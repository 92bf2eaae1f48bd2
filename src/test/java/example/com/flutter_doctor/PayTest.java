/*
 * Checks the payment path from two sides. An order delivered on flutter_ali must reach Dart as
 * paySuccess only after the payment SDK answers success. The order parameters must be URL-encoded,
 * yet RSA-signed over their sorted, unencoded form. The SDK's answer is static and shared by all
 * tests, so unpaid resets it to the unpaid status after each one.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import example.com.flutter_doctor.pay.util.OrderInfoUtil;

import org.junit.After;
import org.junit.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

public class PayTest extends AppTestBase {
  private static final Map<String, Object> ORDER =
      map("method", "pay", "data", map("totalAmount", "0.01", "orderNo", "N1", "payInfo", "signed-order"));

  @After
  public void unpaid() {
    PayTask.answerForTest("6001");
  }

  @Test
  public void payIsSentBackOnlyWhenThePaymentSucceeds() throws Exception {
    deliver("flutter_ali", ORDER);
    // Waiting a full second gives a late send time to appear, so the empty list shows that the
    // default unpaid answer sent nothing.
    long end = System.currentTimeMillis() + 1000;
    await(() -> System.currentTimeMillis() > end);
    assertTrue(dart.sent("flutter_ali").isEmpty());

    PayTask.answerForTest("9000");
    deliver("flutter_ali", ORDER);
    await(() -> !dart.sent("flutter_ali").isEmpty());
    assertEquals(map("paySuccess", "1"), dart.sent("flutter_ali").get(0));
  }

  @Test
  public void orderParametersAreEncodedAndSignedSorted() throws Exception {
    Map<String, String> params = OrderInfoUtil.buildOrderParamMap("app", true, "0.01", "N1");
    assertTrue(OrderInfoUtil.buildOrderParam(params).contains("method=alipay.trade.app.pay"));
    assertTrue(OrderInfoUtil.buildOrderParam(params).contains("biz_content=%7B%22"));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    String sign = OrderInfoUtil.getSign(params,
        Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()), true);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(keys.getPublic());
    // The expected signed text is the parameters sorted by key and joined as key=value with &,
    // with values not URL-encoded; any other order or encoding makes verify fail.
    verifier.update(("app_id=app&biz_content=" + params.get("biz_content") + "&charset=utf-8"
        + "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + params.get("timestamp") + "&version=1.0")
        .getBytes(StandardCharsets.UTF_8));
    // getSign gives 'sign=' plus the URL-encoded Base64 signature, so both layers come off before
    // verifying.
    String signature = URLDecoder.decode(sign.substring("sign=".length()), "UTF-8");
    assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));

    // An unusable key yields a bare 'sign=' rather than an exception.
    assertEquals("sign=", OrderInfoUtil.getSign(params, "YOUR_PRIVATE_KEY", true));
  }
}
