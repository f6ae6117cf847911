// Stand-in for iText 5's com.itextpdf.text.Paragraph: a thin layer over OpenPDF's com.lowagie.text.Paragraph; written for this project.
package com.itextpdf.text;

/**
 * A paragraph of text in one font, with alignment and spacing from OpenPDF.
 */
public class Paragraph extends com.lowagie.text.Paragraph {

	private static final long serialVersionUID = 1L;

	public Paragraph(String text, Font font) {
		super(text, font);
	}
}
