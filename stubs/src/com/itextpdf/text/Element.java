// Stand-in for iText 5's com.itextpdf.text.Element: the alignment constants, taken from OpenPDF's com.lowagie.text.Element; written for this project.
package com.itextpdf.text;

/**
 * Element constants (e.g. {@code ALIGN_CENTER}) with OpenPDF's values.
 */
public interface Element extends com.lowagie.text.Element {
}
