// Stand-in for the SOChart add-on's SOChart: a chart component that shows its charts' values as plain tables (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.html.Div;

/**
 * Chart area. Each added part (chart, toolbox) is drawn one below the other as plain Vaadin components: a chart as
 * a table of its labels and values.
 */
public class SOChart extends Composite<Div> implements HasSize {

	private static final long serialVersionUID = 1L;

	private final List<ChartPart> parts = new ArrayList<>();
	private boolean zoomed;

	public SOChart() {
		getContent().getStyle().set("overflow", "auto").set("box-sizing", "border-box");
	}

	public void setSize(String width, String height) {
		setWidth(width);
		setHeight(height);
	}

	public void add(ChartPart... parts) {
		Collections.addAll(this.parts, parts);
		if (isAttached()) {
			render();
		}
	}

	List<ChartPart> getParts() {
		return parts;
	}

	void toggleZoom() {
		zoomed = !zoomed;
		getContent().getStyle().set("font-size", zoomed ? "var(--lumo-font-size-xl)" : "");
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// drawn on attach, so values added after the parts show too
		render();
	}

	private void render() {
		Div content = getContent();
		content.removeAll();
		for (ChartPart part : parts) {
			content.add(part.render(this));
		}
	}
}
