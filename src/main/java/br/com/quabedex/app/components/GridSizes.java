/*
 * Declares four size constants, each given a pixel width.
 */
package br.com.quabedex.app.components;

public enum GridSizes {
	XS(768 - 1), SM(768), MD(992), LG(1200);

	private GridSizes(int size) {
	}

}
