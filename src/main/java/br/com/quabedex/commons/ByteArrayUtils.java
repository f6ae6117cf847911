/*
 * Reads a whole file into a byte array; any failure yields null rather than an exception.
 */
package br.com.quabedex.commons;

import java.io.File;
import java.nio.file.Files;

public class ByteArrayUtils {

    public static byte[] fileToBytearray(File file){
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }
    
}
