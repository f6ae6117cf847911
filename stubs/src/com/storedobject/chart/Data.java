// Stand-in for the SOChart add-on's Data: the numeric values of a chart (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.util.ArrayList;

/**
 * Numeric values, one per label of the matching {@link CategoryData}.
 */
public class Data extends ArrayList<Number> {

	private static final long serialVersionUID = 1L;
}
