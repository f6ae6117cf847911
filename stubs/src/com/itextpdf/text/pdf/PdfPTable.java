// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPTable: a thin layer over OpenPDF's com.lowagie.text.pdf.PdfPTable; written for this project.
package com.itextpdf.text.pdf;

/**
 * A table with a fixed number of equal-width columns, filled cell by cell.
 */
public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {

	public PdfPTable(int numColumns) {
		super(numColumns);
	}
}
