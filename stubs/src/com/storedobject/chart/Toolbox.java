// Stand-in for the SOChart add-on's Toolbox: chart tool buttons (download of the values as CSV, zoom) over the plain rendering; written for this project.
package com.storedobject.chart;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.server.StreamResource;

/**
 * Row of tool buttons of a chart.
 */
public class Toolbox implements ChartPart {

	private static final long serialVersionUID = 1L;

	private final List<ToolboxButton> buttons = new ArrayList<>();

	public void addButton(ToolboxButton... buttons) {
		this.buttons.addAll(List.of(buttons));
	}

	@Override
	public Component render(SOChart chart) {
		HorizontalLayout bar = new HorizontalLayout();
		bar.setSpacing(true);
		for (ToolboxButton b : buttons) {
			bar.add(b.render(chart));
		}
		return bar;
	}

	/** A tool button. */
	public abstract static class ToolboxButton implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		abstract Component render(SOChart chart);
	}

	/** Downloads the chart's labels and values as a CSV file. */
	public static class Download extends ToolboxButton {

		private static final long serialVersionUID = 1L;

		@Override
		Component render(SOChart chart) {
			StreamResource csv = new StreamResource("grafico.csv",
					() -> new ByteArrayInputStream(toCsv(chart).getBytes(StandardCharsets.UTF_8)));
			Anchor link = new Anchor(csv, "Baixar");
			link.getElement().setAttribute("download", true);
			return link;
		}

		private static String toCsv(SOChart chart) {
			StringBuilder sb = new StringBuilder("grafico;rotulo;valor\n");
			for (ChartPart part : chart.getParts()) {
				if (part instanceof AbstractDataChart c) {
					int n = Math.min(c.getLabels().size(), c.getData().size());
					for (int i = 0; i < n; i++) {
						sb.append(c.caption()).append(';').append(c.getLabels().get(i).replace(';', ','))
								.append(';').append(c.getData().get(i)).append('\n');
					}
				}
			}
			return sb.toString();
		}
	}

	/** Toggles a larger view of the chart. */
	public static class Zoom extends ToolboxButton {

		private static final long serialVersionUID = 1L;

		@Override
		Component render(SOChart chart) {
			Button b = new Button("Zoom");
			b.addThemeVariants(ButtonVariant.LUMO_SMALL, ButtonVariant.LUMO_TERTIARY);
			b.addClickListener(e -> chart.toggleZoom());
			return b;
		}
	}
}
