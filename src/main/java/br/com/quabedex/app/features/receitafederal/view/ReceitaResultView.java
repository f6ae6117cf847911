/*
 * Displays one Mailing record as read-only cards, in this order: basic data, address, contacts,
 * partners and activity codes. The constructor only stores the record; create() clears the
 * container and builds every card from the record's current state. Every value goes through
 * creteTextInput, which turns null into empty text, makes the field read-only and sets a width
 * only when one is given. Dates go through getDate, which returns empty text for null.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingAtividade;
import br.com.quabedex.app.features.mailing.model.MailingContato;
import br.com.quabedex.app.features.mailing.model.MailingSocio;
import br.com.quabedex.app.features.mailing.model.MailingTipoContatoEnum;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serial;
import java.time.LocalDate;

public class ReceitaResultView extends VerticalContainer {

    @Serial
    private static final long serialVersionUID = 1L;
    private final Mailing     mailing;

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public ReceitaResultView(Mailing mailing) {
        super();
        this.mailing = mailing;
    }

    public ReceitaResultView create() {
        // Clearing first means a repeated create() rebuilds the cards instead of appending a
        // second set.
        removeAll();
        setWidthFull();
        add(getCardBasico(), getCardEndereco(), getCardContatos(), getCardSocios(), getCardCnae());
        return this;
    }

    private HorizontalContainer getCardContatos() {
        HorizontalContainer card = new HorizontalContainer(UIUtils.createHeader("Contatos"));
        card.setShadow(Shadow.S);
        card.setWidthFull();
        // Only EMAIL and TELEFONE contacts get a field, and other types are skipped. Email fields
        // are labelled with the enum name "EMAIL" and phones with "Telefone". With no contacts,
        // the card holds only its header.
        for (MailingContato mc : mailing.getContatos()) {
            if (mc.getTipo().equals(MailingTipoContatoEnum.EMAIL)) {
                card.add(creteTextInput(mc.getTipo().name(), mc.getValor()));
            } else if (mc.getTipo().equals(MailingTipoContatoEnum.TELEFONE)) {
                card.add(creteTextInput("Telefone", mc.getValor()));
            }
        }
        return card;
    }

    private HorizontalContainer getCardBasico() {

        HorizontalContainer card = new HorizontalContainer(UIUtils.createHeader("Dados Básicos"));
        card.setWidthFull();
        card.setShadow(Shadow.S);

        TextField cnpj = creteTextInput("Cnpj", mailing.getCpfCnpj(), "150px");
        TextField nome = creteTextInput("Razão Social", mailing.getNome(), "300px");
        TextField fantasia = creteTextInput("Fantasia", mailing.getNomeFantasia());
        TextField capital = creteTextInput("Capital Social", UIUtils.formatCurrency(mailing.getCapitalSocial()));
        TextField dataAbertura = creteTextInput("Data Abertura", getDate(mailing.getDataAbertura()), "110px");
        TextField situacao = creteTextInput("Situação", mailing.getSituacao());
        TextField dataSituacao = creteTextInput("Data Situação", getDate(mailing.getDataSituacao()), "110px");
        TextField natureza = creteTextInput("Natureza Juridica", mailing.getNaturezaJuridica());
        TextField matrizFilial = creteTextInput("Matriz ou Filial", mailing.getMatrizFilial(), "80px");
        TextField porte = creteTextInput("Porte", mailing.getPorte(), "80px");
        TextField simples = creteTextInput("Simples", mailing.getOpcaoSimples(), "120px");
        TextField dataSimples = creteTextInput("Data Simples", getDate(mailing.getDataOpcaoSimples()), "110px");
        // A null option shows "Sem Informação", exactly "S" shows "SIM", and any other value,
        // including "N" or a lowercase "s", shows "NÃO".
        TextField mei = creteTextInput("Mei", mailing.getOpcaoMei() == null ? "Sem Informação" : mailing.getOpcaoMei().equals("S") ? "SIM" : "NÃO", "80px");

        card.add(cnpj, nome, fantasia, capital, dataAbertura, situacao, dataSituacao, natureza, matrizFilial, porte, simples, dataSimples, mei);

        return card;
    }

    private HorizontalContainer getCardSocios() {

        HorizontalContainer card = new HorizontalContainer(UIUtils.createHeader("Sócios"));
        card.setWidthFull();
        card.setShadow(Shadow.S);

        // Each partner adds a name field and an entry-date field, so two partners put four fields
        // after the header.
        for (MailingSocio ms : mailing.getSocios()) {
            TextField nome = creteTextInput("Nome", ms.getNome(), "400px");
            TextField data = creteTextInput("Entrada", getDate(ms.getDataEntrada()), "110px");
            card.add(nome, data);
        }

        return card;

    }

    private HorizontalContainer getCardCnae() {

        HorizontalContainer card = new HorizontalContainer(UIUtils.createHeader("Segmentos"));
        card.setWidthFull();
        card.setShadow(Shadow.S);

        // Each activity adds a code field and a description field. For the principal activity,
        // both fields and a trailing "*Principal" span are recolored with TextColor.HEADER, which
        // sets it apart from the others.
        for (MailingAtividade ma : mailing.getAtividades()) {
            TextField codigo = creteTextInput("Codigo", ma.getCnae().getCodigo(), "100px");
            TextField desc = creteTextInput("Descrição", ma.getCnae().getDescricao(), "350px");
            card.add(codigo, desc);
            if (ma.getPrincipal()) {
                Span principal = new Span("*Principal");
                UIUtils.setTextColor(TextColor.HEADER, codigo, desc, principal);
                card.add(principal);
            }
        }

        return card;

    }

    private HorizontalContainer getCardEndereco() {
        HorizontalContainer card = new HorizontalContainer(UIUtils.createHeader("Endereço"));
        card.setWidthFull();
        card.setShadow(Shadow.S);
        TextField cep = creteTextInput("Cep", mailing.getCep(), "120px");
        TextField rua = creteTextInput("Logradouro", mailing.getLogradouro(), "300px");
        TextField nro = creteTextInput("Numero", mailing.getNumero());
        TextField compl = creteTextInput("Compl", mailing.getComplemento());
        TextField bairro = creteTextInput("Bairro", mailing.getBairro());
        TextField cidade = creteTextInput("Cidade", mailing.getCidade());
        TextField estado = creteTextInput("Estado", mailing.getEstado(), "80px");
        card.add(cep, rua, nro, compl, bairro, cidade, estado);
        return card;
    }

    /**
     * Passes an empty width, which tells the three-argument overload to leave the field's default
     * width.
     */
    private TextField creteTextInput(String label, String value) {
        return creteTextInput(label, value, "");
    }

    private TextField creteTextInput(String label, String value, String width) {
        TextField tf = new TextField(label);
        tf.setValue(value == null ? "" : value);
        tf.setReadOnly(true);
        // An empty width means no width is set, so the field keeps its default size.
        if (!width.isEmpty()) {
            tf.setWidth(width);
        }
        return tf;
    }

    /**
     * Returns empty text for a missing date so the field shows blank rather than failing;
     * otherwise it formats with the FormatDate.DATE_BR pattern.
     */
    private String getDate(LocalDate date) {
        if (date == null) {
            return "";
        }
        return date.format(FormatDate.DATE_BR.toDTF());
    }

}
