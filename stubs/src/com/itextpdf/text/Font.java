// Stand-in for iText 5's com.itextpdf.text.Font: a thin layer over OpenPDF's com.lowagie.text.Font; written for this project.
package com.itextpdf.text;

/**
 * Font of a phrase or paragraph, chosen by family, size and style (e.g. {@link #BOLD}).
 */
public class Font extends com.lowagie.text.Font {

	/** PDF font families, mapped to OpenPDF's family codes. */
	public enum FontFamily {
		COURIER(com.lowagie.text.Font.COURIER);

		private final int code;

		FontFamily(int code) {
			this.code = code;
		}

		int code() {
			return code;
		}
	}

	public Font(FontFamily family, float size) {
		super(family.code(), size);
	}

	public Font(FontFamily family, float size, int style) {
		super(family.code(), size, style);
	}
}
