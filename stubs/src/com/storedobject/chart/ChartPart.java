// Stand-in for the SOChart add-on's chart components: the parts an SOChart is made of (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.io.Serializable;

import com.vaadin.flow.component.Component;

/**
 * A part added to an {@link SOChart}; it draws itself as plain Vaadin components.
 */
public interface ChartPart extends Serializable {

	/** Plain rendering of this part; {@code chart} is the chart it is in. */
	Component render(SOChart chart);
}
