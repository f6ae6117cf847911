/*
 * Flags that PDFReader collects in a set and turns into its configuration.
 */
package br.com.quabedex.filereader.pdf.pdfbox;

public enum PDFStripperOptions {
    SORT,
    DEBUG,
    FORCE,
    CONSOLE,
    ENCODING,
    PASSWORD,
    START_PAGE,
    END_PAGE,
    IGNORE_BEADS,
    CONSIDER_EMBEDDED_FILES;
}
