// Stand-in for the SOChart add-on's RectangularCoordinate: an x/y axis pair that charts are plotted on (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.io.Serializable;

/**
 * An x axis and a y axis that bar charts are plotted on.
 */
public class RectangularCoordinate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final XAxis xAxis;
	private final YAxis yAxis;
	private Position position;

	public RectangularCoordinate(XAxis xAxis, YAxis yAxis) {
		this.xAxis = xAxis;
		this.yAxis = yAxis;
	}

	public void setPosition(Position position) {
		this.position = position;
	}
}
