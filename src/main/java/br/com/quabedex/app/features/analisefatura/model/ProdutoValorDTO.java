/*
 * Pairs two Vaadin input components, a ComboBox for picking a Produto and a NumberField for a
 * value, so both can be passed around as one unit. It holds the components themselves, not their
 * current values.
 */
package br.com.quabedex.app.features.analisefatura.model;

import br.com.quabedex.app.features.produto.model.Produto;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.textfield.NumberField;

import java.io.Serializable;

public class ProdutoValorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private ComboBox<Produto> comboProduto;

    private NumberField fieldValor;

    public ComboBox<Produto> getComboProduto() {
        return comboProduto;
    }

    public void setComboProduto(ComboBox<Produto> comboProduto) {
        this.comboProduto = comboProduto;
    }

    public NumberField getFieldValor() {
        return fieldValor;
    }

    public void setFieldValor(NumberField fieldValor) {
        this.fieldValor = fieldValor;
    }

}
