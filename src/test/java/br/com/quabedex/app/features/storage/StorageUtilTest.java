/*
 * Uses StorageUtil against a running storage service and, through Karibu, the screens that serve
 * stored files. httpGet fetches a URL and requires status 200, so signed links are checked by
 * downloading them. One test scans src/main/java for every name passed to getObjectModelo and
 * opens each template. Keys are made unique with System.nanoTime, and the tests that upload
 * objects delete them afterwards.
 */
package br.com.quabedex.app.features.storage;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.AudioPlayer;
import br.com.quabedex.app.components.AudioPlayerView;
import br.com.quabedex.app.components.CommonTestSupport;
import br.com.quabedex.app.components.MultiComboBox;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.VaadinServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files in storage (through the storage stand-in named by STORAGE_HOST), the export templates,
 * downloads of exported files (DownloadDialog) and the audio player's signed link.
 */
class StorageUtilTest extends KaribuTest {

	/**
	 * The URL goes into the failure message, so a broken signed link shows which one it was.
	 */
	private static byte[] httpGet(String url) throws IOException, InterruptedException {
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode(), url);
		return r.body();
	}

	@Test
	void uploadedKeyIsReadBackSignedAndDeleted() throws Exception {
		// The key contains a space, so the round trip also covers a key that has to be encoded
		// inside the signed URL.
		String key = "teste-common/" + System.nanoTime() + " anexo.txt";
		// "conteúdo" is not ASCII, so comparing the bytes also shows the content is stored byte
		// for byte.
		byte[] bytes = ("conteúdo " + key).getBytes(StandardCharsets.UTF_8);

		assertEquals(key, StorageUtil.uploadObjectInputStream(key, "text/plain", new ByteArrayInputStream(bytes)));
		assertTrue(StorageUtil.haveObject(key));
		assertArrayEquals(bytes, StorageUtil.getObject(key).readAllBytes());
		assertArrayEquals(bytes, httpGet(StorageUtil.getUrlSign(key, StorageUtil.BUCKET).getUrl()));

		StorageUtil.deleteObject(key);
		assertFalse(StorageUtil.haveObject(key));
		// Once the object is deleted, asking for a downloadable resource gives null instead of a
		// resource.
		assertNull(StorageUtil.getStreamResource(key, "anexo.txt"));
	}

	/** Every template name the code passes to getObjectModelo, literal or held in a variable. */
	@Test
	void everyTemplateTheCodeAsksForIsFound() throws IOException {
		// Captures quoted arguments, e.g. getObjectModelo("Resumo.xlsx") yields "Resumo.xlsx". A
		// quote is not a word character, so the second pattern cannot match these calls.
		Pattern literal = Pattern.compile("getObjectModelo\\(\"([^\"]+)\"\\)");
		// Captures a single identifier argument, e.g. getObjectModelo(modelo) yields "modelo",
		// whose string value is looked up below.
		Pattern variavel = Pattern.compile("getObjectModelo\\((\\w+)\\)");
		Set<String> nomes = new TreeSet<>();
		Set<String> comAbaExportacao = new TreeSet<>();
		List<Path> fontes;
		try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
			fontes = s.filter(p -> p.toString().endsWith(".java")).toList();
		}
		for (Path p : fontes) {
			String src = Files.readString(p);
			// StorageUtil itself is skipped because it defines getObjectModelo rather than asking
			// for a template.
			if (p.endsWith("StorageUtil.java") || !src.contains("getObjectModelo(")) {
				continue;
			}
			Set<String> doArquivo = new TreeSet<>();
			Matcher m = literal.matcher(src);
			while (m.find()) {
				doArquivo.add(m.group(1));
			}
			Matcher v = variavel.matcher(src);
			while (v.find()) {
				// Finds assignments of the form name = "something.xlsx" anywhere in the same file.
				// Only names ending in .xlsx are taken from variables.
				Matcher atrib = Pattern.compile("\\b" + v.group(1) + "\\s*=\\s*\"([^\"]+\\.xlsx)\"").matcher(src);
				while (atrib.find()) {
					doArquivo.add(atrib.group(1));
				}
			}
			nomes.addAll(doArquivo);
			// The check is per file: if a file reads an "Exportacao" sheet, every template named
			// in that file must have one.
			if (src.contains("getSheet(\"Exportacao\")")) {
				comAbaExportacao.addAll(doArquivo);
			}
		}
		// Four known templates must be found, so a scan that found nothing could not pass the
		// test.
		assertTrue(nomes.containsAll(List.of("ExportacaoProducaoProvedor-v3.xlsx", "ExportacaoProducaoOutros-v6.xlsx",
				"Exportacao-resumo-v1.xlsx", "ResumoABR-v1.xlsx")), nomes.toString());

		List<String> faltando = new ArrayList<>();
		for (String nome : nomes) {
			// Names without .xlsx are not opened as workbooks; they only have to exist and yield
			// at least one byte, since read() < 0 means an empty object.
			if (!nome.endsWith(".xlsx")) {
				try (InputStream is = StorageUtil.getObjectModelo(nome)) {
					if (is.read() < 0) {
						faltando.add(nome + " (vazio)");
					}
				} catch (IOException | RuntimeException e) {
					faltando.add(nome + ": " + e.getMessage());
				}
				continue;
			}
			// An IOException while parsing is not caught here and fails the test at once; runtime
			// errors are collected with the other failures.
			try (InputStream is = StorageUtil.getObjectModelo(nome); Workbook wb = new XSSFWorkbook(is)) {
				if (comAbaExportacao.contains(nome) && wb.getSheet("Exportacao") == null) {
					faltando.add(nome + " (sem aba Exportacao)");
				}
			} catch (RuntimeException e) {
				faltando.add(nome + ": " + e.getMessage());
			}
		}
		// Comparing with an empty list reports every missing or broken template in a single
		// failure.
		assertEquals(List.of(), faltando);
	}

	/**
	 * excel-agrupador through its screen: XLSUtil's column letters, the grouped workbook stored, and
	 * DownloadDialog serving it although it deletes the object on opening.
	 */
	@Test
	void groupedWorkbookDownloads() throws Exception {
		loginMaster();
		UI.getCurrent().navigate("excel-agrupador");
		String chave = "G" + System.nanoTime();
		// Two rows share chave and one uses chave + "b", so grouping should give two result lines.
		byte[] xlsx = CommonTestSupport.xlsx(new String[] { "CNPJ", "PRODUTO" }, new String[] { chave, "fibra" },
				new String[] { chave, "movel" }, new String[] { chave + "b", "tv" });
		UploadKt._upload(_get(Upload.class), "base.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx);
		// Groups by column A and joins the values of column B.
		_setValue(_get(ComboBox.class, spec -> spec.withLabel("Agrupar por?")), "A");
		_setValue(_get(MultiComboBox.class, spec -> spec.withLabel("Agrupar quais colunas?")), Set.of("B"));
		_click(_get(Button.class, spec -> spec.withText("Agrupar")));

		// The download link is found by its text, which is the exported file name.
		Anchor link = _get(Anchor.class, spec -> spec.withText("Exportacao-agrupamento.xlsx"));
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(DownloadKt._download(link)))) {
			Sheet res = wb.getSheet("Resultado");
			List<String> linhas = new ArrayList<>();
			// Starts at row 1 because row 0 is the header.
			for (int i = 1; i <= res.getLastRowNum(); i++) {
				Row r = res.getRow(i);
				linhas.add(r.getCell(0).getStringCellValue() + "=" + r.getCell(1).getStringCellValue());
			}
			// Sorted because the test does not rely on the order of the groups in the sheet.
			linhas.sort(null);
			// Grouped values are joined with "<BR>": the two chave rows give "fibra<BR>movel", the
			// single chave+"b" row gives "tv".
			assertEquals(List.of(chave + "=fibra<BR>movel", chave + "b=tv"), linhas);
		}
	}

	@Test
	void audioPlayerPlaysTheSignedUrl() throws Exception {
		loginMaster();
		String key = "teste-common/" + System.nanoTime() + ".mp3";
		byte[] audio = ("ID3 audio " + key).getBytes(StandardCharsets.UTF_8);
		StorageUtil.uploadObjectByteArray(key, "audio/mpeg", audio);
		// Binds Spring's request context to the current Vaadin request while the player is built;
		// the finally block clears it again so later code on this thread does not see it.
		RequestContextHolder.setRequestAttributes(
				new ServletRequestAttributes(VaadinServletRequest.getCurrent().getHttpServletRequest()));
		try {
			ctx.getBean(AudioPlayerView.class).create(key);
			// The player's src attribute must be a URL that returns exactly the uploaded bytes.
			String src = _get(AudioPlayer.class).getElement().getAttribute("src");
			assertArrayEquals(audio, httpGet(src));
		} finally {
			RequestContextHolder.resetRequestAttributes();
			StorageUtil.deleteObject(key);
		}
	}
}
