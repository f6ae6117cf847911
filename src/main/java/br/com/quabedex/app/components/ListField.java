/*
 * Collects a set of strings in a multi-select combo box. Each entry is split into tokens, and only
 * tokens that pass the check for the ListFieldTypeEnum type are kept. Typed custom values and both
 * setValue overloads go through change. change rebuilds dtp from the current selection, adds the
 * new valid tokens, then makes dtp both the item list and the selection, and shows any rejections
 * in one notification.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Campo lista que pode receber String, Númerico, Cpf/Cnpj / Cep
 *
 */
public class ListField extends CustomField<Set<String>> {

    private static final long serialVersionUID = 1L;
    private MultiComboBox<String> comboBox;
    /**
     * Working set of accepted values, rebuilt at the start of each change; being a HashSet, it
     * collapses a value entered twice into one.
     */
    private Set<String> dtp = null;
    @SuppressWarnings("unused")
    private Integer minLength;
    @SuppressWarnings("unused")
    private Integer maxLength;
    /**
     * Fixed at construction; decides how change splits the text and which normalization and check
     * add applies.
     */
    private final ListFieldTypeEnum type;
    private Button btnClear;

    @Override
    public Set<String> getValue() {
        return this.comboBox.getValue();
    }

    /**
     * Limpa combo
     */
    public void clear() {
        this.comboBox.clear();
    }

    /**
     * Construtor
     *
     * @param type
     */
    public ListField(ListFieldTypeEnum type) {
        super();
        this.type = type;
        create();
    }

    /**
     * Construtor
     *
     * @param type
     * @param label
     */
    public ListField(ListFieldTypeEnum type, String label) {
        super();
        this.type = type;
        this.setLabel(label);
        create();
    }

    private void create() {

        this.dtp = new HashSet<String>();
        this.comboBox = new MultiComboBox<String>();
        this.comboBox.setAutoOpen(true);
        // The combo's own clear button is hidden because btnClear does the clearing, and btnClear
        // also empties dtp.
        this.comboBox.setClearButtonVisible(false);
        this.comboBox.addCustomValueSetListener(
                (ComponentEventListener<ComboBoxBase.CustomValueSetEvent<MultiSelectComboBox<String>>> & Serializable) event -> {
                    this.change(event.getDetail());
                });
        this.btnClear = UIUtils.createSmallButton(VaadinIcon.CLOSE_SMALL, "Limpar Dados");
        this.btnClear.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            this.comboBox.clear();
            this.dtp.clear();
        });
        HorizontalLayout lay = new HorizontalLayout();
        lay.setMargin(false);
        lay.setSpacing(false);
        lay.setPadding(false);
        lay.setAlignItems(FlexComponent.Alignment.END);
        lay.add(this.comboBox, this.btnClear);
        this.add(lay);

    }

    private void change(String value) {
        String erro = "";
        // Starting from the current selection keeps earlier entries, so new tokens add to the list
        // instead of replacing it.
        this.dtp.clear();
        if (this.comboBox.getValue() != null && !this.comboBox.getValue().isEmpty()) {
            for (String s : this.comboBox.getValue()) {
                this.dtp.add(s);
            }
        }
        // Quotes let GENERIC_STRING values keep spaces: "red car" blue splits on quotes into an
        // empty piece, red car and a space-led blue; the blank piece is skipped, leaving red car
        // and blue. Without a quote the text splits on spaces, so red car would become two values.
        if (this.type.equals(ListFieldTypeEnum.GENERIC_STRING) && value.contains("\"")) {
            for (String item : value.split("\"")) {
                if (!item.trim().isBlank()) {
                    erro += this.add(item.replace("\"", "").trim());
                }
            }

        } else {
            for (String item : value.split(" ")) {
                erro += this.add(item.trim());
            }
        }

        // Items are set before the value so that every selected value is also an option, and the
        // combo holds only what dtp holds.
        this.comboBox.setItems(this.dtp);
        this.comboBox.setValue(this.dtp);
        if (!erro.isEmpty()) {
            UIUtils.showNotification(erro);
        }
    }

    /**
     * Returns an empty string when the token is blank or accepted into dtp, otherwise a rejection
     * message; the checks run in order and the first failing one returns.
     */
    private String add(String value) {
        if (value.isBlank()) {
            return "";
        }

        if (this.type.equals(ListFieldTypeEnum.GENERIC_NUMBER) || this.type.equals(ListFieldTypeEnum.CEP)
                || this.type.equals(ListFieldTypeEnum.CPF_CNPJ)) {
            // For numeric kinds, the token is reduced with StringUtil.numbersOnly first. The CEP
            // length and CPF/CNPJ checks then run on that reduced form, and the reduced form is
            // what gets stored.
            value = StringUtil.numbersOnly(value);
        }

        if (this.type.equals(ListFieldTypeEnum.CEP) && value.length() != 8) {
            return "Cep " + value + " inválido";
        }

        if (this.type.equals(ListFieldTypeEnum.CPF_CNPJ) && !ValidationUtil.isValidCnpjAndCpf(value)) {
            return value + " inválido";
        }

        if (this.type.equals(ListFieldTypeEnum.TELEFONE) && !TelefoneUtil.isValid(value)) {
            return value + " inválido";
        }

        if (this.type.equals(ListFieldTypeEnum.EMAIL) && !ValidationUtil.isValidEmail(value)) {
            return value + " inválido";
        }

        if (this.minLength != null && value.length() < this.minLength) {
            return value + " inválido, precisa de pelo menos " + this.minLength + " caracteres.";
        }

        if (this.minLength != null && this.maxLength > 0 && value.length() > this.maxLength) {
            return value + " inválido, máximo de " + this.minLength + " caracteres.";
        }

        if (this.type.equals(ListFieldTypeEnum.GENERIC_STRING)) {
        }

        if (this.dtp == null || value == null) {
            return "";
        }

        this.dtp.add(value);
        return "";
    }

    @Override
    protected Set<String> generateModelValue() {
        return this.comboBox.getValue();
    }

    @Override
    protected void setPresentationValue(Set<String> newPresentationValue) {

    }

    @Override
    public void setValue(Set<String> values) {
        // The set is joined with spaces and reparsed, so every element is validated again; an
        // element containing a space is split unless quotes are present for GENERIC_STRING.
        this.change(StringUtils.join(values, " "));

    }

    /**
     * Carregar valor
     *
     * @param values
     */
    public void setValue(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        // Commas count as separators, so 1,2 3 yields the tokens 1, 2 and 3.
        this.change(values.replaceAll(",", " "));
    }

}
