package br.com.quabedex.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Converts input streams to text, temporary files and back from workbooks.
 */
public class InputStreamUtil {

	/**
	 * Reads the whole stream as UTF-8.
	 */
	public static String toString(InputStream is) {
		return toString(is, StandardCharsets.UTF_8);
	}

	public static String toString(InputStream is, Charset charset) {
		try {
			return new String(is.readAllBytes(), charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Copies the stream to a new temporary file whose name ends with the given name; the caller
	 * deletes it.
	 */
	public static File toFile(InputStream is, String name) {
		try {
			File file = File.createTempFile("neosales-", "-" + new File(name).getName());
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the workbook to memory and returns it as a stream.
	 */
	public static InputStream workbookToInputStream(Workbook workbook) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			workbook.write(out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
