// Stand-in for iText 5's com.itextpdf.text.Document: a thin layer over OpenPDF's com.lowagie.text.Document; written for this project.
package com.itextpdf.text;

/**
 * A PDF document; margins, page size, metadata and content come from OpenPDF.
 */
public class Document extends com.lowagie.text.Document {

	public Document() {
		super();
	}
}
