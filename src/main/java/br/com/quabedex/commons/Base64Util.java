package br.com.quabedex.commons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class Base64Util {
    
    /**<b>String to Base64 Encoder</b><br>
     * Realiza a codificação para MIME Encoder<br><br>
     * <code>
     * Base64Util.strToBase64(strValue);
     * </code>
     * @param strValue - String
     * @return String
     * @throws UnsupportedEncodingException
     */
    public static String strToBase64(String strValue) throws UnsupportedEncodingException{
        // Always UTF-8, so the result does not depend on the platform default charset.
        byte[] toEncode = strValue.getBytes(StandardCharsets.UTF_8);
        // The MIME encoder breaks output into lines of at most 76 characters separated by CRLF.
        // The other methods here use the basic encoder and emit one unbroken line.
        return Base64.getMimeEncoder().encodeToString(toEncode);
    }
    
    /**<b>Base64 to String Decoder</b><br>
     * Realiza a decodificação para MIME Decoder<br><br>
     * <code>
     * Base64Util.base64ToStr(base64);
     * </code>
     * @param base64 - String
     * @return String
     * @throws UnsupportedEncodingException
     */
    public static String base64ToStr(String base64) throws UnsupportedEncodingException{
        // The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks, so
        // the output of strToBase64 decodes back to the same text.
        byte[] asBytes = Base64.getMimeDecoder().decode(base64);
        return new String(asBytes, StandardCharsets.UTF_8);
    }
    
    /**File to Base64<br><br>
     * <code>
     * Base64Util.fileToBase64(file);
     * </code>
     * @param file
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String fileToBase64(File file) throws FileNotFoundException, IOException{
        final byte[] encoded = Base64.getEncoder().encode(Files.readAllBytes(file.toPath()));
        return new String(encoded, StandardCharsets.UTF_8);
    }
    
    /**
     * Reads the stream to its end; closing it is left to the caller.
     */
    public static String inputStreamToBase64(InputStream is) throws Exception{
        byte[] bytes = IOUtils.toByteArray(is);
        return Base64.getEncoder().encodeToString(bytes);
    }
    
    public static String ByteArrayToBase64(byte[] bytes) throws Exception{
        return Base64.getEncoder().encodeToString(bytes);
    }
    
}
