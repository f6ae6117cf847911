// Stand-in for iText 5's com.itextpdf.text.PageSize: page formats as OpenPDF rectangles; written for this project.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

/**
 * Standard page formats; {@code A4.rotate()} gives landscape.
 */
public final class PageSize {

	public static final Rectangle A4 = com.lowagie.text.PageSize.A4;

	private PageSize() {
	}
}
