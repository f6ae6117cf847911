// Stand-in for the SOChart add-on's CategoryData: the category labels of a chart (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

import java.util.ArrayList;

/**
 * Category labels, one per value of the matching {@link Data}.
 */
public class CategoryData extends ArrayList<String> {

	private static final long serialVersionUID = 1L;
}
