package br.com.quabedex.commons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class EncryptUtil {

    private EncryptUtil() {
    }

    /**
     * The enum name doubles as the MessageDigest algorithm name; SHA256 needs the explicit
     * "SHA-256".
     */
    private enum EncryptType {
        MD5, SHA1, SHA256("SHA-256");
        
        private final String name;
        EncryptType(){
            this.name = this.name();
        }
        EncryptType(String name){
            this.name = name;
        }
        @Override
        public String toString(){
            return name;
        }
    }

    /**
     * <b>Gera chave MD5 randomica</b><br>
     * Retorna uma chave baseando na randomização do UUID após transforma em MD5.<br />
     * Garantido maior randomização e difícil de duplicação.<br />
     *
     * @return chave MD5 randomizada<br />
     */
    public static String randomMD5() {
        return EncryptUtil.toMD5(UUID.randomUUID().toString());
    }

    /**
     * <b>Gera chave SHA1 randomica</b><br>
     * Retorna uma chave baseando na randomização do UUID após transforma em SHA1.<br />
     * Garantido maior randomização e difícil de duplicação.<br />
     * @return chave SHA1 randomizada<br />
     */
    public static String randomSHA1() {
        return EncryptUtil.toSHA1(UUID.randomUUID().toString());
    }

    public static String toMD5(String value) {
        return convertTo(EncryptType.MD5, value);
    }

    public static String toMD5(byte[] value) {
        // The raw array is hashed directly, with no charset round trip.
        return convertTo(EncryptType.MD5, value);
    }

    public static String toSHA1(String value) {
        return convertTo(EncryptType.SHA1, value);
    }

    public static String toSHA1(byte[] value) {
        return convertTo(EncryptType.SHA1, value);
    }

    public static String toSHA256(String value) {
        return convertTo(EncryptType.SHA256, value);
    }

    public static String toSHA256(byte[] value) {
        return convertTo(EncryptType.SHA256, value);
    }

    /**
     * Returns an uppercase hex digest (32 characters for MD5, 40 for SHA-1, 64 for SHA-256), or an
     * empty string if the algorithm is unavailable.
     */
    private static String convertTo(EncryptType encrypt, String convertValue) {
        try {
            final MessageDigest md = MessageDigest.getInstance(encrypt.toString());
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on machines with other defaults.
            md.update(convertValue.getBytes());
            return HashUtil.toHexa(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String convertTo(EncryptType encrypt, byte[] convertValue) {
        try {
            final MessageDigest md = MessageDigest.getInstance(encrypt.toString());
            md.update(convertValue);
            return HashUtil.toHexa(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
