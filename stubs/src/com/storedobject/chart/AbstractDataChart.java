// Stand-in for the SOChart add-on's charts with labels and values: shared table rendering (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

/**
 * A chart of one value per category label, drawn as a plain table: label, value and a bar of the value's share.
 */
public abstract class AbstractDataChart implements ChartPart {

	private static final long serialVersionUID = 1L;

	private final CategoryData labels;
	private final Data data;

	protected AbstractDataChart(CategoryData labels, Data data) {
		this.labels = labels;
		this.data = data;
	}

	public CategoryData getLabels() {
		return labels;
	}

	public Data getData() {
		return data;
	}

	/** Title shown above the table. */
	protected abstract String caption();

	/** Width of a row's bar, 0..100, given the total and the largest absolute value. */
	protected abstract double barPercent(double value, double total, double max);

	/** Text after the value, e.g. its share of the total. */
	protected String extra(double value, double total) {
		return "";
	}

	@Override
	public Component render(SOChart chart) {
		Div box = new Div();
		box.getStyle().set("display", "flex").set("flex-direction", "column").set("gap", "2px")
				.set("margin", "0.5em 0");
		Span title = new Span(caption());
		title.getStyle().set("font-weight", "600");
		box.add(title);

		int n = Math.min(labels.size(), data.size());
		double total = 0;
		double max = 0;
		for (int i = 0; i < n; i++) {
			double v = value(i);
			total += v;
			max = Math.max(max, Math.abs(v));
		}
		NumberFormat nf = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
		nf.setMaximumFractionDigits(2);
		for (int i = 0; i < n; i++) {
			double v = value(i);
			Div row = new Div();
			row.getStyle().set("display", "grid").set("grid-template-columns", "minmax(8em, 30%) 8em 1fr")
					.set("align-items", "center").set("gap", "0.5em");
			Span label = new Span(labels.get(i));
			Span number = new Span(nf.format(v) + extra(v, total));
			number.getStyle().set("text-align", "right");
			Div bar = new Div();
			bar.getStyle().set("height", "0.9em").set("background", "var(--lumo-primary-color, #1676f3)")
					.set("width", String.format(Locale.ROOT, "%.1f%%", barPercent(v, total, max)));
			row.add(label, number, bar);
			box.add(row);
		}
		if (n == 0) {
			box.add(new Span("Sem dados"));
		}
		return box;
	}

	private double value(int i) {
		Number v = data.get(i);
		if (v == null) {
			return 0;
		}
		return v instanceof BigDecimal bd ? bd.doubleValue() : v.doubleValue();
	}
}
