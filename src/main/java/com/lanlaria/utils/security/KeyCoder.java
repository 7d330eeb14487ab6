/*
 * Converts Diffie-Hellman keys to and from Base64 text. encode takes the key's standard encoding,
 * and the decode methods rebuild keys through a DH KeyFactory, private keys from PKCS#8 bytes and
 * public keys from X.509 bytes.
 */
package com.lanlaria.utils.security;

import com.lanlaria.utils.Base64Coder;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyCoder {
  private KeyFactory keyFactory;

  public String encode(Key key) {
    return Base64Coder.encode(key.getEncoded()); // base 64 it
  }

  /**
   * Expects text produced by encode for a DH private key; a key of another kind makes
   * generatePrivate throw.
   */
  public PrivateKey decodePrivate(String key) throws Exception {

    PKCS8EncodedKeySpec keySpec =
        new PKCS8EncodedKeySpec(Base64Coder.decode(key));
    KeyFactory keyFactory = KeyFactory.getInstance("DH");
    return keyFactory.generatePrivate(keySpec);
  }

  public PublicKey decodePublic(String key) throws Exception {
    X509EncodedKeySpec keySpec =
        new X509EncodedKeySpec(Base64Coder.decode(key));
    KeyFactory keyFactory = KeyFactory.getInstance("DH");
    return keyFactory.generatePublic(keySpec);

  }

}
