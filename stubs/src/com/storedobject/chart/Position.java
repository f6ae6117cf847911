// Stand-in for the SOChart add-on's Position: where a chart part sits in the chart area (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.io.Serializable;

/**
 * Offsets of a chart part from the edges of the chart area. The plain stand-in lays parts out one below the
 * other, so the offsets are only kept.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	private Size top;
	private Size bottom;

	public void setTop(Size top) {
		this.top = top;
	}

	public void setBottom(Size bottom) {
		this.bottom = bottom;
	}
}
