// Stand-in for the SOChart add-on's BarChart: drawn as a plain table of labels and values with bars (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

/**
 * Bar chart of one value per label, plotted on a rectangular coordinate system; drawn as a table whose bars are
 * scaled to the largest value.
 */
public class BarChart extends AbstractDataChart {

	private static final long serialVersionUID = 1L;

	private RectangularCoordinate coordinate;

	public BarChart(CategoryData labels, Data data) {
		super(labels, data);
	}

	public void plotOn(RectangularCoordinate coordinate) {
		this.coordinate = coordinate;
	}

	@Override
	protected String caption() {
		return "Barras";
	}

	@Override
	protected double barPercent(double value, double total, double max) {
		return max == 0 ? 0 : Math.abs(value) * 100 / max;
	}
}
