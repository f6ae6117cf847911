// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPCell: a thin layer over OpenPDF's com.lowagie.text.pdf.PdfPCell; written for this project.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Phrase;

/**
 * A table cell holding one phrase; alignment, background and border come from OpenPDF.
 */
public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {

	public PdfPCell(Phrase phrase) {
		super(phrase);
	}
}
