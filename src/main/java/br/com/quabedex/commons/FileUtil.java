package br.com.quabedex.commons;

import br.com.quabedex.commons.exception.InvalidExtensionException;

import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Interação para arquivos de toda natureza.<br /> Seja arquivos binários ou de
 * texto.
 */
public class FileUtil {


    /**
     * <b>Read the File as a String</b><br>
     * Read the text file<br>
     * Using format UTF-8 /
     *
     * @see #readFile(String, Charset)
     * @param path
     * @return String
     * @throws IOException
     */
    public static String readFile(String path) throws IOException {
        return readFile(path, StandardCharsets.UTF_8);
    }

    /**
     * <b>Read the File as a String</b><br>
     * Read the text file. It is necessary to inform the format.
     *
     * @see #readFile(String)
     * @see StandardCharsets
     * @param path String
     * @param encoding Charset
     * @return String
     * @throws IOException
     */
    public static String readFile(String path, Charset encoding)
            throws IOException {
        // The whole file is loaded into memory before decoding.
        byte[] content = Files.readAllBytes(Paths.get(path));
        return new String(content, encoding);
    }

    /**
     * <b>Verifica se o arquivo é PDF.</b><br>
     * Verifica se o arquivo é PDF tendo em vista a extensão do
     * arquivo.<br>
     *
     * @param value
     * @return true - se arquivo for do tipo PDF e false - se não for<br>
     */
    public static boolean isPDF(String value) {
        return matchExtension(value, ".pdf");
    }

    /**
     * <b>Verifica se o arquivo é CSV.</b><br>
     * Verifica se o arquivo é CSV tendo em vista a extensão do
     * arquivo.<br>
     *
     * @param value
     * @return true - se arquivo for do tipo CSV e false - se não for<br>
     */
    public static boolean isCSV(String value) {
        return matchExtension(value, ".csv");
    }

    /**
     * <b>Verifica se o arquivo é JSON.</b><br>
     * Verifica se o arquivo é JSON tendo em vista a extensão do
     * arquivo.<br>
     *
     * @param value
     * @return true - se arquivo for do tipo JSON e false - se não for<br>
     */
    public static boolean isJSON(String value) {
        return matchExtension(value, ".json");
    }

    /**
     * <b>Verifica se o arquivo é XML.</b><br>
     * Verifica se o arquivo é XML tendo em vista a extensão do
     * arquivo.<br>
     *
     * @param value
     * @return true - se arquivo for do tipo XML e false - se não for<br>
     */
    public static boolean isXML(String value) {
        return matchExtension(value, ".xml");
    }

    /**
     * <b>Verifica se o arquivo é X extensão</b><br>
     * Verifica se o arquivo é X extensão tendo em vista a extensão do arquivo.
     * Use estrutura de .csv<br>
     *
     * @param fileNameOrPath
     * @param matchExtension
     * @return true - se arquivo for da extensão informada e false - se não for<br>
     */
    public static boolean matchExtension(String fileNameOrPath, String matchExtension) {
        // The expected extension must include the dot, and case is ignored: ("Report.PDF", ".pdf")
        // is true, ("a.csv", "csv") is false.
        final String fileExt = getExtension(fileNameOrPath);
        return fileExt.equalsIgnoreCase(matchExtension);
    }

    public static String getExtensionWithOutDot(String fileName) {
        // Only one dot can remain after getExtension, so "a.tar.gz" gives "gz".
        return getExtension(fileName).replace(".", "");
    }

    /**
     * <b>Get file extesion</b><br>
     * Get the extension with dot. like: .zip<br>
     * The forced lower-case is default.
     *
     * @param fileNameOrPath
     * @return Extension
     * @see #getExtension(String, boolean)
     */
    public static String getExtension(String fileNameOrPath) {
        return getExtension(fileNameOrPath, true);
    }

    /**
     * <b>Get file extesion</b><br>
     * Get the extension with dot. like: .zip
     *
     * @param fileNameOrPath
     * @param lowercase Normaliza a extensão com LowerCase
     * @return Extension
     */
    public static String getExtension(String fileNameOrPath, boolean lowercase) {
        // The last dot in the whole string is used, so "a.tar.gz" yields ".gz" and a name without
        // a dot yields an empty string. Null throws NullPointerException.
        final int extIdx = fileNameOrPath.lastIndexOf(".");
        if (extIdx == -1) {
            return "";
        }
        // Everything except letters, digits, combining marks and spaces is stripped, the dot
        // included, then one dot is put back. "file.t-x_t" gives ".txt" and "file." gives ".".
        final String fileExt = fileNameOrPath.substring(extIdx);
        return lowercase
                ? ".".concat(fileExt.replaceAll("[^\\pL\\pN\\pM ]", "")).toLowerCase()
                : ".".concat(fileExt.replaceAll("[^\\pL\\pN\\pM ]", ""));
    }

    /**
     * <b>Recupera o ContentType tendo em vista o Path ou nome do arquivo.</b><br>
     * Retorna o ContentType do arquivo.<br>
     * Utilize o ContentType para informar o Header
     *
     * @param fileNameOrPath Path ou nome do arquivo
     * @return ContentType
     * @throws IOException, InvalidExtensionException
     */
    public static String getContentType(String fileNameOrPath) throws IOException, InvalidExtensionException {
        // JSON is answered directly because probeContentType depends on the installed file type
        // detectors and may not recognise it.
        if (matchExtension(fileNameOrPath, ".json")) {
            return "application/json";
        }
        File file = new File(fileNameOrPath);
        String contentType = Files.probeContentType(file.toPath());
        // A null probe result falls back to this type rather than failing.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * <b>Normalizar um nome de arquio</b><br>
     * Realiza a replace de caracteres especiais e da acentuação do nome.
     *
     * @param filename
     * @return
     */
    public static String normalizeFileName(String filename) {
        // The extension is cut off, the base name is cleaned, and the lowercased extension is
        // appended again.
        String extension = getExtension(filename, false);
        return StringUtil.removeSpecialChars(FilenameUtils.normalize(filename.replace(extension, "")))
                + extension.toLowerCase();
    }

    public static boolean isImage(String fileName) {
        // The lookup relies on getExtension lowercasing, so entries must be lowercase with a
        // leading dot; "PHOTO.JPG" matches.
        String extensao = getExtension(fileName);
        List<String> extensoes = new ArrayList<>();
        extensoes.add(".ai");
        extensoes.add(".art");
        extensoes.add(".art");
        extensoes.add(".blend");
        extensoes.add(".bmp");
        extensoes.add(".cdr");
        extensoes.add(".cgm");
        extensoes.add(".cin");
        extensoes.add(".cpt");
        extensoes.add(".dpx");
        extensoes.add(".dxf");
        extensoes.add(".dwg");
        extensoes.add(".eps");
        extensoes.add(".emf");
        extensoes.add(".exr");
        extensoes.add(".fla");
        extensoes.add(".fpx");
        extensoes.add(".gif");
        extensoes.add(".iff");
        extensoes.add(".ilbm");
        extensoes.add(".jpeg");
        extensoes.add(".jpg");
        extensoes.add(".jpg2");
        extensoes.add(".jp2");
        extensoes.add(".mng");
        extensoes.add(".pbm");
        extensoes.add(".pcd");
        extensoes.add(".pgm");
        extensoes.add(".pict");
        extensoes.add(".png");
        extensoes.add(".ppm");
        extensoes.add(".ps");
        extensoes.add(".psd");
        extensoes.add(".psp");
        extensoes.add(".svg");
        extensoes.add(".svgz");
        extensoes.add(".skp");
        extensoes.add(".skb");
        extensoes.add(".swf");
        extensoes.add(".tiff");
        extensoes.add(".tif");
        extensoes.add(".wbm");
        extensoes.add(".wmf");
        extensoes.add(".xar");
        extensoes.add(".xbm");
        extensoes.add(".xcf");
        extensoes.add(".xpm");
        return extensoes.contains(extensao);
    }

    /**
     * <b>Get Stream resource</b><br>
     * Get the streamResource
     *
     * @param byteArray
     * @param fileName
     *
     * @return StreamResource
     *
     * @throws java.lang.Exception
     */
    public static StreamResource getStreamResource(byte[] byteArray, String fileName) throws Exception {
        // Each request for the resource gets a fresh stream over the same array, so it can be
        // downloaded more than once. The intersection cast makes the lambda Serializable so the
        // resource can be serialized with the session. The array is captured by reference, not
        // copied.
        return new StreamResource(fileName,
                (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(byteArray));
    }


}
