/*
 * Multi-select combo box whose constructors set an optional label and optional initial items, from
 * either a collection or an array. Every constructor turns the clear button on, and ListField
 * hides it again after construction because it supplies its own.
 */
package br.com.quabedex.app.components;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;

import java.util.Collection;

/**
 * MultiComboBox
 *
 * @param <T>
 */
public class MultiComboBox<T> extends MultiSelectComboBox<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor
     */
    public MultiComboBox() {
        super();
        this.setClearButtonVisible(true);

    }

    /**
     * Construtor
     *
     * @param label
     */
    public MultiComboBox(String label) {
        super();
        this.setLabel(label);
        this.setClearButtonVisible(true);

    }

    /**
     * Construtor
     *
     * @param label
     * @param colecao
     */
    public MultiComboBox(String label, final Collection<T> colecao) {
        super();
        this.setLabel(label);
        // Items are passed to the MultiSelectComboBox setItems overload that matches the argument.
        this.setItems(colecao);
        this.setClearButtonVisible(true);
    }

    /**
     * Construtor
     *
     * @param label
     * @param colecao
     */
    public MultiComboBox(String label, final T[] colecao) {
        super();
        this.setLabel(label);
        this.setItems(colecao);
        this.setClearButtonVisible(true);

    }

}
