/*
 * Map tied to an X509Certificate: the constructor stores the certificate's issuer X.500 name under
 * the issuerKey entry, and the certificate itself stays available in cert.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertificateInfo extends HashMap<String, Object> {
  final X509Certificate cert;

  private static final String issuerKey = decode("");

  // Reverses the XOR masking applied to string constants
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with the character's index mod 5, so the same character maps differently at
      // different positions.
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 100;
          break;
        case 2:
          key = 5;
          break;
        case 3:
          key = 48;
          break;
        default:
          key = 24;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  CertificateInfo(X509Certificate cert) {
    this.cert = cert;
    put(issuerKey, this.cert.getIssuerX500Principal().getName());
  }
}
