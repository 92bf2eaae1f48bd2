// Replacement for an RSA helper library's key type (f.a.b.f.e_2), under its shipped short name.
package f.a.b.f;

public enum e_2 {
  PublicKey,
  PrivateKey
}
