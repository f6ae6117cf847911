// Stand-in for the SOChart add-on's XAxis: the horizontal axis of a rectangular coordinate system (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.io.Serializable;

/**
 * Horizontal axis, carrying values of one {@link DataType}.
 */
public class XAxis implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataType dataType;

	public XAxis(DataType dataType) {
		this.dataType = dataType;
	}
}
