package br.com.quabedex.app.features.marketing;

import br.com.quabedex.app.config.FilterMain;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Shared steps of the marketing-area tests: requests through the program's FilterMain, the
 * stand-ins' tester pages, spreadsheets to upload, unique CNPJs and waiting for async work.
 */
public final class AreaTestSupport {

	private static final Random RANDOM = new Random();

	private AreaTestSupport() {
	}

	/** A request as an outside caller sends it to the program at localhost:8080. */
	public static MockHttpServletRequest request(String method, String uri) {
		String[] partes = uri.split("\\?", 2);
		MockHttpServletRequest r = new MockHttpServletRequest(method, partes[0]);
		if (partes.length > 1) {
			r.setQueryString(partes[1]);
			for (String kv : partes[1].split("&")) {
				String[] p = kv.split("=", 2);
				r.addParameter(p[0], p.length > 1 ? p[1] : "");
			}
		}
		r.setServerName("localhost");
		r.setServerPort(8080);
		r.addHeader("Host", "localhost:8080");
		return r;
	}

	/** Passes the request through FilterMain and returns the body answered. */
	public static String call(FilterMain filter, MockHttpServletRequest r) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		filter.doFilter(r, res, (a, b) -> {
		});
		return res.getContentAsString(StandardCharsets.UTF_8);
	}

	public static String post(FilterMain filter, String uri, String json) throws Exception {
		MockHttpServletRequest r = request("POST", uri);
		r.setContentType("application/json");
		r.setContent(json.getBytes(StandardCharsets.UTF_8));
		return call(filter, r);
	}

	/** GET or POST (body null: GET) to a stand-in. */
	public static String http(String url, String postBody) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		b = postBody == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(postBody));
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A CNPJ with valid check digits that no other test uses. */
	public static String cnpj() {
		int[] d = new int[14];
		for (int i = 0; i < 8; i++) {
			d[i] = RANDOM.nextInt(10);
		}
		d[8] = 0;
		d[9] = 0;
		d[10] = 0;
		d[11] = 1;
		int[] w1 = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		int[] w2 = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		int s = 0;
		for (int i = 0; i < 12; i++) {
			s += d[i] * w1[i];
		}
		d[12] = s % 11 < 2 ? 0 : 11 - s % 11;
		s = 0;
		for (int i = 0; i < 13; i++) {
			s += d[i] * w2[i];
		}
		d[13] = s % 11 < 2 ? 0 : 11 - s % 11;
		StringBuilder sb = new StringBuilder();
		for (int x : d) {
			sb.append(x);
		}
		return sb.toString();
	}

	/** A Brazilian mobile (DDD 11) no other test uses. */
	public static String celular() {
		return "119" + (10000000 + RANDOM.nextInt(89999999));
	}

	/** An .xlsx whose first row is the header. */
	public static byte[] xlsx(String[]... rows) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet();
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int c = 0; c < rows[i].length; c++) {
					row.createCell(c).setCellValue(rows[i][c]);
				}
			}
			wb.write(out);
			return out.toByteArray();
		}
	}

	public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + seconds + " s");
			}
			Thread.sleep(300);
		}
	}

	/** The button shown with the given tooltip (icon-only buttons). */
	public static Button botaoComDica(String dica) {
		return LocatorJ._find(Button.class).stream()
				.filter(b -> b.getTooltip() != null && dica.equals(b.getTooltip().getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button with tooltip " + dica));
	}

	/** The bytes a download link serves, as the browser gets them from the session. */
	public static byte[] download(Anchor link) throws Exception {
		VaadinSession session = VaadinSession.getCurrent();
		StreamResource resource = (StreamResource) session.getResourceRegistry().getResource(new URI(link.getHref())).orElseThrow();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resource.getWriter().accept(out, session);
		return out.toByteArray();
	}

	/** The text and inner HTML of a component and all its children. */
	public static String text(Component c) {
		StringBuilder sb = new StringBuilder(c.getElement().getProperty("text", "")).append(c.getElement().getProperty("innerHTML", ""))
				.append(c.getElement().getText());
		c.getChildren().forEach(ch -> sb.append(' ').append(text(ch)));
		return sb.toString();
	}

}
