// Replacement for an RSA helper library (f.a.b.f.f_2), under its shipped short name: encrypts with the
// private (PKCS#8) or public (X.509) key given as Base64, RSA/ECB/PKCS1Padding, through javax.crypto.
package f.a.b.f;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class f_2 {
  private final String privateKey;
  private final String publicKey;

  public f_2(String privateKeyBase64, String publicKeyBase64) {
    privateKey = privateKeyBase64;
    publicKey = publicKeyBase64;
  }

  /** Encrypts data with the key of that type. */
  public byte[] f(byte[] data, e_2 keyType) {
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      Key key = keyType == e_2.PublicKey
          ? factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
          : factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
