/*
 * Copies the source into a temporary zip file, reads its first entry fully into memory and returns
 * that as a ByteArrayInputStream; the temporary file is deleted even when reading fails.
 */
package br.com.quabedex.commons;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

public class ZipFile {

    public static InputStream unzip(InputStream source) throws Exception {
        InputStream stream;
        File file = InputStreamUtil.toFile(source, HashUtil.getUUI() + ".zip");
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(file)) {
            Enumeration<?  extends ZipEntry > e = zf.entries();
            // An archive with no entries makes nextElement throw NoSuchElementException.
            ZipEntry entry = e.nextElement();

            try (InputStream zin = zf.getInputStream(entry)) {
                byte[] content = zin.readAllBytes();
                stream = new ByteArrayInputStream(content);
            }
        } finally {
            file.delete();
        }
        return stream;
    }

}
