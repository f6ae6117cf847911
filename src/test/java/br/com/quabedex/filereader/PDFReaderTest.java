/*
 * Builds PDFs in memory with PDFBox and checks that PDFReader extracts text one page at a time,
 * counts pages, and joins all pages in their order.
 */
package br.com.quabedex.filereader;

import br.com.quabedex.filereader.pdf.pdfbox.PDFReader;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Text extraction per page, as analise-fatura reads a bill (PDFBox 2).
 */
class PDFReaderTest {

	/**
	 * Writes each string on its own page in Helvetica 12, at 72 by 700 points from the lower-left
	 * corner, and returns the saved bytes.
	 */
	private static byte[] pdf(String... paginas) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (String texto : paginas) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					cs.newLineAtOffset(72, 700);
					cs.showText(texto);
					cs.endText();
				}
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	@Test
	void readsEachPageAndAllPages() throws Exception {
		PDFReader reader = new PDFReader(pdf("Nome do Cliente ACME LTDA Vencimento 10/01/2027", "Valor Total R$ 1.234,56"));
		try {
			// Page numbers start at 1, and the second page's text must not leak into the first.
			String primeira = reader.readPage(1);
			assertTrue(primeira.contains("Nome do Cliente ACME LTDA"), primeira);
			assertFalse(primeira.contains("Valor Total"));
			assertEquals(2, reader.getPageCount());
			String todas = reader.readAllPages();
			// Page order is kept: ACME from page one must come before the total from page two.
			assertTrue(todas.indexOf("ACME") < todas.indexOf("R$ 1.234,56"), todas);
		} finally {
			reader.close();
		}
	}
}
