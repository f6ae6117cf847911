// Stand-in for the crudui add-on's CrudOperation: the four operations of a GridCrud form; written for this project.
package org.vaadin.crudui.crud;

/**
 * Operation a crud form is built for; each may show its own set of properties.
 */
public enum CrudOperation {
	READ, ADD, UPDATE, DELETE
}
