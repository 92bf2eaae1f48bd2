// Replacement for a Base64 helper library (f.a.a.a.a), under its shipped short name.
package f.a.a.a;

import java.util.Base64;

public class a {
  /** Standard Base64 text of the bytes. */
  public static String b(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
