// Stand-in for the crudui add-on's FieldProvider: builds the form field of one property; written for this project.
package org.vaadin.crudui.form;

import java.io.Serializable;

import com.vaadin.flow.component.Component;

/**
 * Builds the input component (a {@link com.vaadin.flow.component.HasValue}) used for one property in a crud form;
 * called each time a form is built.
 */
@FunctionalInterface
public interface FieldProvider extends Serializable {

	Component buildField();
}
