package br.com.quabedex.commons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

/**
 * Criação de Hash e UUI
 */
public class HashUtil {

  private HashUtil(){}

  public static String toHexa(byte[] text) {
      // Two hex characters per byte.
      char[] hexChars = new char[text.length * 2];
      for ( int i = 0; i < text.length; i++ ) {
          // the last two hex digits of the (sign-extended) byte, zero-padded
          String s = "00" + Integer.toHexString(text[i]);
          // For byte -1 the string is "00ffffffff", giving "FF"; for 10 it is "00a", giving "0A".
          s.toUpperCase().getChars(s.length()-2, s.length(), hexChars, i * 2);
      }
      text = null;
      return new String(hexChars);
  }

  public static String toHash(String str, String algoritmo) throws NoSuchAlgorithmException {
      final MessageDigest md = MessageDigest.getInstance(algoritmo);
      // Uses the platform default charset, as EncryptUtil does. An unknown algorithm name throws
      // NoSuchAlgorithmException.
      md.update(str.getBytes());
      return new String(HashUtil.toHexa(md.digest()));
  }

  public static String toHashMD5(String str) throws NoSuchAlgorithmException {
      return HashUtil.toHash(str, "MD5");
  }

  /**
   * <b>UUID</b><br>
   * Gera um String de UUID
   * @return String - String
   */
  public static String getUUI() {
      return UUID.randomUUID().toString();
  }

  /**
   * Gera um código de 6 dígitos
   * @return String
   */
  public static String get6Code() {
      Random random = new SecureRandom();
      String code = String.valueOf(random.nextInt(1000000));
      for (int i = code.length(); i < 6; i++) {
          code = "0" + code;
      }
      random = null;
      return code;
  }

}
