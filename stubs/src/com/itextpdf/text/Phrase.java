// Stand-in for iText 5's com.itextpdf.text.Phrase: a thin layer over OpenPDF's com.lowagie.text.Phrase; written for this project.
package com.itextpdf.text;

/**
 * A run of text in one font.
 */
public class Phrase extends com.lowagie.text.Phrase {

	private static final long serialVersionUID = 1L;

	public Phrase(String text, Font font) {
		super(text, font);
	}
}
