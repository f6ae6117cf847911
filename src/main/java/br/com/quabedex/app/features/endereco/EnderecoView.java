/*
 * An address form bound to one Endereco and a fixed EnderecoTipoEnum. create() builds every field
 * from the Endereco and CepService; it runs on each attach and on setEndereco. Typing an
 * 8-character CEP looks it up and fills street, UF, city list, city and neighbourhood. getValue
 * copies the fields back into that same Endereco and getErros returns newline-separated messages.
 * clear, getValue and getErros use fields that only exist after create(), so the view must be
 * attached or setEndereco called first.
 */
package br.com.quabedex.app.features.endereco;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cep.dto.CepResult;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.endereco.model.Endereco;
import br.com.quabedex.app.features.endereco.model.EnderecoTipoEnum;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

public class EnderecoView extends VerticalLayout {
    private static final long serialVersionUID = 1L;
    private TextField logradouro;
    private TextField numero;
    private TextField compl;
    private TextField bairro;
    private ComboBox<CepLocalidade> cidade;
    private ComboBox<CepUf> estado;
    private TextField cep;
    /**
     * The object that getValue fills and returns; create() and getValue replace a null with a new
     * Endereco.
     */
    private Endereco endereco;
    private final EnderecoTipoEnum tipo;
    private final CepService cepService;
    private final String titulo;


    public EnderecoView(CepService cepService, Endereco endereco, EnderecoTipoEnum tipo, String titulo) {
        this.cepService = cepService;
        this.tipo = tipo;
        this.titulo = titulo;
        this.endereco = endereco;
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Rebuilding on every attach replaces any field edits not yet copied by getValue with the
        // stored values.
        this.create();
    }

    private void create() {
        setWidth("100%");
        // Clearing first keeps repeated create() calls from stacking duplicate forms.
        removeAll();
        add(new Hr());
        if (endereco == null) {
            endereco = new Endereco();
        }
        cep = new TextField("Cep");
        cep.setWidth("150px");
        cep.setMinLength(8);
        cep.setMaxLength(8);
        // The value is set before the listener below is added, so loading a stored CEP does not
        // start a lookup while logradouro and the other fields are not yet created.
        cep.setValue(endereco.getCep() == null ? "" : endereco.getCep());
        // fills the address fields from the CEP lookup
        cep.addValueChangeListener(e -> {
            // Input is passed through StringUtil.numbersOnly; any result other than 8 characters
            // is ignored, so the lookup runs only on a full CEP.
            String inputCep = StringUtil.numbersOnly(e.getSource().getValue());
            if (inputCep.length() != 8) {
                return;
            }
            final CepResult c = cepService.findByCep(inputCep);
            // A null lookup result leaves every field as it was.
            if (c != null) {
                final CepUf cepUf = cepService.getUfBySigla(c.getEstado());
                final CepLocalidade cl = cepService.getLocalidadeByNome(cepUf, c.getCidade());
                logradouro.setValue(c.getLogradouro());
                estado.setValue(cepUf);
                // Cities for the UF are loaded before cidade.setValue, so the found city is among
                // the options.
                cidade.setItems(cepService.getLocalidadeByUf(cepUf));
                cidade.setValue(cl);
                bairro.setValue(c.getBairro());
            }
        });

        logradouro = new TextField("Logradouro");
        logradouro.setWidth("300px");
        logradouro.setValue(endereco.getLogradouro() == null ? "" : endereco.getLogradouro());

        numero = new TextField("Numero");
        numero.setWidth("80px");
        numero.setValue(endereco.getNumero() == null ? "" : endereco.getNumero());

        compl = new TextField("Complemento");
        compl.setWidth("250px");
        compl.setValue(endereco.getComplemento() == null ? "" : endereco.getComplemento());

        bairro = new TextField("Bairro");
        bairro.setWidth("80px");
        bairro.setValue(endereco.getBairro() == null ? "" : endereco.getBairro());

        cidade = new ComboBox<>("Cidade");
        cidade.setItemLabelGenerator(CepLocalidade::getNome);
        cidade.setWidth("300px");

        estado = new ComboBox<>("UF", cepService.getUf());
        estado.setWidth("70px");
        estado.setItemLabelGenerator(CepUf::getSigla);
        // Cities are loaded only when the stored UF is found; otherwise cidade starts with no
        // items until a UF is picked.
        CepUf cepUf = cepService.getUfBySigla(endereco.getEstado());
        if (cepUf != null) {
            estado.setValue(cepUf);
            cidade.setItems(cepService.getLocalidadeByUf(cepUf));
            // The stored city is matched by name within the UF; with no match cidade keeps its
            // list but no selection.
            final CepLocalidade cl = cepService.getLocalidadeByNome(cepUf, endereco.getCidade());
            if (cl != null) {
                cidade.setValue(cl);
            }
        }
        // Each UF change reloads the city list; this also fires when the CEP lookup sets estado.
        estado.addValueChangeListener(e -> {
            cidade.setItems(cepService.getLocalidadeByUf(e.getValue()));
        });
        add(UIUtils.createHeader(titulo), new HorizontalContainer(cep, logradouro, numero, compl, bairro, estado, cidade));
    }

    /**
     * Replaces the bound address and rebuilds the form right away from it.
     */
    public void setEndereco(Endereco endereco) {
        this.endereco = endereco;
        create();
    }

    /**
     * Only the fields are emptied; endereco keeps its data until getValue overwrites it with the
     * now-empty values.
     */
    public void clear() {
        bairro.clear();
        cep.clear();
        cidade.clear();
        estado.clear();
        logradouro.clear();
        numero.clear();
        compl.clear();
    }

    public Endereco getValue() {
        if (endereco == null) {
            endereco = new Endereco();
        }
        // Null field values become empty strings, except complemento, which is stored as returned.
        endereco.setBairro(bairro.getValue() == null ? "" : bairro.getValue());
        endereco.setCep(StringUtil.numbersOnly(cep.getValue()));
        // City is stored by name and UF by sigla, the same keys create() uses to find them again
        // through getLocalidadeByNome and getUfBySigla.
        endereco.setCidade(cidade.getValue() == null ? "" : cidade.getValue().getNome());
        endereco.setComplemento(compl.getValue());
        endereco.setEstado(estado.getValue() == null ? "" : estado.getValue().getSigla());
        endereco.setLogradouro(logradouro.getValue() == null ? "" : logradouro.getValue());
        endereco.setNumero(numero.getValue() == null ? "" : numero.getValue());
        endereco.setTipo(tipo);
        return endereco;
    }

    /**
     * An empty result means the form passed every check; for CEP "12345" with a blank bairro it
     * returns "Cep inválido\nBairro inválido\n".
     */
    public String getErros() {
        String erros = "";
        if (StringUtil.numbersOnly(cep.getValue()).length() != 8) {
            erros += "Cep inválido\n";
        }
        if (logradouro.getValue().length() < 3) {
            erros += "Logradouro inválido\n";
        }
        if (bairro.getValue().isBlank()) {
            erros += "Bairro inválido\n";
        }
        if (estado.getValue() == null) {
            erros += "Selecione um estado\n";
        }
        if (cidade.getValue() == null) {
            erros += "Selecione uma cidade\n";
        }
        return erros;
    }
}
