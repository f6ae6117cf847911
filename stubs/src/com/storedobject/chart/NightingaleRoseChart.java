// Stand-in for the SOChart add-on's NightingaleRoseChart: drawn as a plain table of labels, values and shares (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.util.Locale;

/**
 * Rose chart of one value per label; drawn as a table with each value's share of the total.
 */
public class NightingaleRoseChart extends AbstractDataChart {

	private static final long serialVersionUID = 1L;

	private Position position;

	public NightingaleRoseChart(CategoryData labels, Data data) {
		super(labels, data);
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	@Override
	protected String caption() {
		return "Distribuição";
	}

	@Override
	protected double barPercent(double value, double total, double max) {
		return total == 0 ? 0 : Math.abs(value) * 100 / Math.abs(total);
	}

	@Override
	protected String extra(double value, double total) {
		return total == 0 ? "" : String.format(new Locale("pt", "BR"), " (%.1f%%)", value * 100 / total);
	}
}
