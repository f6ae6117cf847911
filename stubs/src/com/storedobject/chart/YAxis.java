// Stand-in for the SOChart add-on's YAxis: the vertical axis of a rectangular coordinate system (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.io.Serializable;

/**
 * Vertical axis, carrying values of one {@link DataType}.
 */
public class YAxis implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataType dataType;

	public YAxis(DataType dataType) {
		this.dataType = dataType;
	}
}
