// Stand-in for iText 5's com.itextpdf.text.BaseColor: an RGB colour for OpenPDF (com.lowagie) fonts and cells; written for this project.
package com.itextpdf.text;

/**
 * RGB colour passed to fonts and table cells; a {@link java.awt.Color}, which is what OpenPDF takes.
 */
public class BaseColor extends java.awt.Color {

	private static final long serialVersionUID = 1L;

	public static final BaseColor WHITE = new BaseColor(255, 255, 255);
	public static final BaseColor GRAY = new BaseColor(128, 128, 128);
	public static final BaseColor RED = new BaseColor(255, 0, 0);
	public static final BaseColor BLUE = new BaseColor(0, 0, 255);

	public BaseColor(int red, int green, int blue) {
		super(red, green, blue);
	}
}
