/*
 * Holds the extraction switches of a PDF reader. update overwrites all five flags from the option
 * set, so any option absent from the set turns its flag off; password and encoding are set
 * separately and keep their values through update.
 */
package br.com.quabedex.filereader.pdf.pdfbox;

import java.util.Set;

/**
 * The PDFReader settings, derived from a set of PDFStripperOptions plus password and encoding.
 */
public class PDFReaderConfig {

	private boolean sort;
	/**
	 * True by default and after any update whose set lacks IGNORE_BEADS.
	 */
	private boolean separateBeads = true;
	private boolean considerEmbeddedFiles;
	private boolean force;
	private boolean debug;
	/**
	 * Empty until setPassword is called.
	 */
	private String password = "";
	private String encoding;

	public void update(Set<PDFStripperOptions> options) {
		this.sort = options.contains(PDFStripperOptions.SORT);
		this.separateBeads = !options.contains(PDFStripperOptions.IGNORE_BEADS);
		this.considerEmbeddedFiles = options.contains(PDFStripperOptions.CONSIDER_EMBEDDED_FILES);
		this.force = options.contains(PDFStripperOptions.FORCE);
		this.debug = options.contains(PDFStripperOptions.DEBUG);
	}

	public boolean isSort() {
		return sort;
	}

	public boolean isSeparateBeads() {
		return separateBeads;
	}

	public boolean isConsiderEmbeddedFiles() {
		return considerEmbeddedFiles;
	}

	public boolean isForce() {
		return force;
	}

	public boolean isDebug() {
		return debug;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
