// Stand-in for iText 5's com.itextpdf.text.pdf.PdfWriter: attaches OpenPDF's com.lowagie.text.pdf.PdfWriter to a document; written for this project.
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;

/**
 * Attaches a document to an output stream, so that its content is written there as PDF.
 */
public final class PdfWriter {

	private PdfWriter() {
	}

	public static com.lowagie.text.pdf.PdfWriter getInstance(Document document, OutputStream out) {
		return com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
	}
}
