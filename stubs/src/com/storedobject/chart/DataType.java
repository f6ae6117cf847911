// Stand-in for the SOChart add-on's DataType: kind of values an axis carries (a renderer is not rebuilt); written for this project.
package com.storedobject.chart;

/**
 * Kind of values on an axis.
 */
public enum DataType {
	NUMBER, CATEGORY
}
