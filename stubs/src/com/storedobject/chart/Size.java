// Stand-in for the SOChart add-on's Size: a length in pixels or percent, used for positions (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.io.Serializable;

/**
 * A length, in percent of the chart area.
 */
public class Size implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int value;

	private Size(int value) {
		this.value = value;
	}

	public static Size percentage(int percentage) {
		return new Size(percentage);
	}

	@Override
	public String toString() {
		return value + "%";
	}
}
