package br.com.quabedex.app.components;

import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.notification.Notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Helpers of the common layer's tests: notification texts and small workbooks built in memory.
 */
public final class CommonTestSupport {

	private CommonTestSupport() {
	}

	/** Texts of the notifications now shown, joined by " | ". */
	public static String notifications() {
		return NotificationsKt.getNotifications().stream().map(CommonTestSupport::text).collect(Collectors.joining(" | "));
	}

	public static void clearNotifications() {
		NotificationsKt.getNotifications().forEach(Notification::close);
		NotificationsKt.clearNotifications();
	}

	/** The text and inner HTML of a component and all its children. */
	public static String text(Component c) {
		StringBuilder sb = new StringBuilder(c.getElement().getProperty("innerHTML", "")).append(c.getElement().getText());
		c.getChildren().forEach(ch -> sb.append(' ').append(text(ch)));
		return sb.toString();
	}

	/** An .xlsx whose first sheet holds the given rows of text cells (null leaves a cell out). */
	public static byte[] xlsx(String[]... rows) {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet("Planilha1");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					if (rows[r][c] != null) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			wb.write(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
