/*
 * Edits a client's contacts (phone, e-mail and others) as rows of fields, working on a copy of the
 * client's contacts held in lista. create stores the client, user and activity id, copies the
 * contacts and builds the layout. povoar then sorts lista and rebuilds one row per contact that
 * passes the validation filter, and each row writes its edits straight into its ClienteContato.
 * Callers read the edited list with getValue and check it with validar, which returns error text;
 * phone rows can also query carrier and portability data.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.TelefoneField;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.portabilidade.model.Portabilidade;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeConsultaService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class ClienteContatoComp extends VerticalLayout implements SecurityContext {

    private static final long serialVersionUID = 1L;
    public final TelefoneService telefoneService;
    private final PortabilidadeConsultaService portabilidadeService;
    /**
     * Working list returned by getValue; the add button and the trash buttons add to or remove
     * from it, and povoar reorders it in place.
     */
    private List<ClienteContato> lista;
    private Cliente cliente;
    private EstruturaUsuario eu;
    private Long atividadeId;
    private ClienteContatoVerficadoEnum verificado;
    private VerticalContainer container;
    private ComboBox<ClienteContatoVerficadoEnum> cbVerificado;

    /**
     * tel and val hold only the field of the most recently built row; each row's listeners use
     * their own local reference instead.
     */
    private TelefoneField tel;
    private TextField val;

    public ClienteContatoComp(TelefoneService telefoneService, PortabilidadeConsultaService portabilidadeService) {
        this.telefoneService = telefoneService;
        this.portabilidadeService = portabilidadeService;
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public VerticalLayout create(EstruturaUsuario eu, Cliente cliente, Long atividadeId) {
        return this.create(eu, cliente, atividadeId, null);
    }

    public VerticalLayout create(EstruturaUsuario eu, Cliente cliente, Long atividadeId, ClienteContatoVerficadoEnum verificado) {
        this.cliente = cliente;
        this.eu = eu;
        this.verificado = verificado;
        this.atividadeId = atividadeId;
        this.container = new VerticalContainer();
        container.setWidth("100%");

        if (cliente != null) {
            // new ArrayList copies the client's collection, so adding or removing rows changes
            // lista but not the collection held by cliente.
            this.lista = new ArrayList<>(cliente.getClienteContato());
            if (lista == null) {
                lista = new ArrayList<>();
            }
        } else {
            lista = new ArrayList<>();
        }
        return create();
    }

    /**
     * Returns an empty string when every e-mail and phone passes, otherwise one line per bad
     * value, e.g. an e-mail abc gives "E-mail abc Inválido"; contacts of other types or with no
     * type are not checked.
     */
    public String validar() {
        StringBuilder s = new StringBuilder();
        if (lista == null) {
            return s.toString();
        }
        for (ClienteContato cc : lista) {
            if (cc.getTipo() != null && cc.getTipo().equals(TipoContatoEnum.EMAIL)) {
                if (!ValidationUtil.isValidEmail(cc.getValor())) {
                    s.append("E-mail ").append(cc.getValor()).append(" Inválido\n");
                }
            } else if (cc.getTipo() != null && cc.getTipo().equals(TipoContatoEnum.TELEFONE)) {
                if (!TelefoneUtil.isValid(cc.getValor())) {
                    s.append("Telefone ").append(cc.getValor()).append(" Inválido\n");
                }
            }
        }
        return s.toString();
    }

    public List<ClienteContato> getValue() {
        return lista;
    }

    private VerticalLayout create() {
        VerticalLayout lay = new VerticalLayout();
        // Rows are editable only for a client that already has an id; a new or missing client gets
        // a disabled section.
        lay.setEnabled(cliente != null && cliente.getId() != null);
        lay.add(new Hr());
        lay.add(UIUtils.createHeader("Contatos do Cliente"));
        Button btnPlus = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar contato");
        // The new contact has no type or value; its row is drawn at once, but povoar skips it
        // while its value is empty, so a filter change hides it even though it stays in lista.
        btnPlus.addClickListener(e -> {
            ClienteContato clienteContato = new ClienteContato();
            clienteContato.setCliente(cliente);
            createItem(clienteContato);
            lista.add(clienteContato);
        });
        cbVerificado = new ComboBox<>("Filtro Validação");
        cbVerificado.setWidth("200px");
        cbVerificado.setItems(ClienteContatoVerficadoEnum.values());
        cbVerificado.setItemLabelGenerator(Enum::name);
        if (verificado != null) {
            cbVerificado.setValue(verificado);
        }
        // Changing the filter re-sorts lista and rebuilds all rows; a null filter shows every
        // contact that has a value.
        cbVerificado.addValueChangeListener(e -> {
            povoar();
        });
        lay.add(new HorizontalContainer(cbVerificado, btnPlus, UIUtils.createHeader("Adicionar Contato")));
        lay.add(new Span("Relevância de 0 a 6 quanto maior mais relevânte"));
        lay.add(container);
        povoar();
        return lay;
    }

    private void povoar() {
        container.removeAll();

        // Telefones por relevância decrescente; demais contatos pelo nome do tipo
        Collections.sort(lista, new Comparator<ClienteContato>() {
            @Override
            public int compare(ClienteContato p1, ClienteContato p2) {
                // Contacts with no type go last. Types are ordered by
                // name in descending order. Sorting reorders lista itself, so the order of
                // getValue changes too.
                if (p1 == null || p2 == null) {
                    return 0;
                }
                if (p1.getTipo() == null || p2.getTipo() == null) {
                    return p1.getTipo() == null ? (p2.getTipo() == null ? 0 : 1) : -1;
                }
                if (p1.getTipo().equals(TipoContatoEnum.TELEFONE) && p2.getTipo().equals(TipoContatoEnum.TELEFONE)) {
                    // Phones compare by relevance reversed, so relevance 5 sorts before 2. A phone
                    // against an e-mail compares the names EMAIL and TELEFONE reversed, which puts
                    // the phone first.
                    return p2.getNivelRelevancia().compareTo(p1.getNivelRelevancia());
                } else {
                    return p2.getTipo().name().compareTo(p1.getTipo().name());
                }
            }
        });

        for (ClienteContato cc : lista) {
            // Contacts with a null or empty value are never shown, whatever the filter.
            if ((cbVerificado.getValue() == null || cbVerificado.getValue().equals(cc.getVerificado())) && cc.getValor() != null && !cc.getValor().isEmpty()) {
                createItem(cc);
            }
        }
    }

    private void createItem(ClienteContato cc) {
        Button btnTrash = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir contato");
        // Without CLIENTE_EXCLUIR_CONTATOS the button is only hidden; a click drops the contact
        // from lista and its row from the container.
        btnTrash.setVisible(hasPermission("CLIENTE_EXCLUIR_CONTATOS"));
        HorizontalContainer item = item(cc, btnTrash);
        container.add(item);

        btnTrash.addClickListener(e -> {
            lista.remove(cc);
            container.remove(item);
        });
    }

    private HorizontalContainer item(ClienteContato cc, Button btnTrash) {
        if (cc == null) {
            throw new BusinessException("Erro cc null");
        }
        // Sets relevance to 0 on the contact itself, which keeps it non-null for the relevance
        // field built below.
        if (cc.getNivelRelevancia() == null) {
            cc.setNivelRelevancia(0);
        }
        HorizontalContainer h = new HorizontalContainer(btnTrash);
        ComboBox<TipoContatoEnum> cb = new ComboBox<>("Tipo", TipoContatoEnum.values());
        cb.setWidth("120px");
        cb.setValue(cc.getTipo());

        ComboBox<ClienteContatoVerficadoEnum> cbVerItem = new ComboBox<>("Validação", ClienteContatoVerficadoEnum.values());
        boolean bloqueioNaoperturbe = false;
        cbVerItem.setWidth("220px");
        if (cc.getVerificado() != null) {
            cbVerItem.setValue(cc.getVerificado());
            // A contact marked NAO_PERTURBE cannot have its validation changed here, and the flag
            // is passed to TelefoneField together with the IGNORAR_NAO_PERTURBE permission.
            if (cc.getVerificado().equals(ClienteContatoVerficadoEnum.NAO_PERTURBE)) {
                cbVerItem.setEnabled(false);
                bloqueioNaoperturbe = true;
            }
        }
        cbVerItem.addValueChangeListener(e -> {
            cc.setVerificado(cbVerItem.getValue());
        });

        h.add(cb);
        if (cc.getTipo() != null && cc.getTipo().equals(TipoContatoEnum.TELEFONE)) {

            tel = new TelefoneField(bloqueioNaoperturbe, hasPermission("IGNORAR_NAO_PERTURBE"), eu, telefoneService, "Telefone", cc.getValor() == null ? "" : cc.getValor(), false, "",
            		cliente.getCpfCnpj(), atividadeId);
            tel.setWidth("130px");
            TelefoneField campoTel = tel;
            // Duplicate check: if any contact whose type matches the row's combo already holds the
            // typed value, the field is cleared and the contact ends up with an empty value. For
            // example, typing a number already on another phone row leaves this contact with "".
            campoTel.getField().addValueChangeListener(e -> {
                campoTel.mostraWhats();
                for (ClienteContato c : lista) {
                    if (c.getTipo() != null && c.getTipo().equals(cb.getValue())) {
                        if (c.getValor() != null && c.getValor().equals(campoTel.getValue())) {
                            UIUtils.showNotification("Esse contato já existe");
                            campoTel.setValue("");
                            break;
                        }
                    }
                }
                cc.setValor(campoTel.getValue());
            });
            h.add(tel);
        } else {

            // Any type other than TELEFONE, including no type, gets a plain text field, labelled
            // E-mail only for EMAIL.
            val = new TextField(cc.getTipo() != null && cc.getTipo().equals(TipoContatoEnum.EMAIL) ? "E-mail" : "Valor");
            val.setWidth("190px");
            val.setValue(cc.getValor() == null ? "" : cc.getValor());
            TextField campoVal = val;
            campoVal.addValueChangeListener(e -> {
                for (ClienteContato c : lista) {
                    if (c.getTipo() != null && c.getTipo().equals(cb.getValue())) {
                        if (c.getValor() != null && c.getValor().equals(campoVal.getValue())) {
                            UIUtils.showNotification("Esse contato já existe");
                            campoVal.setValue("");
                            break;
                        }
                    }
                }
                cc.setValor(campoVal.getValue());
            });

            h.add(val);
        }
        h.add(cbVerItem);

        if (cc.getTipo() != null && cc.getTipo().equals(TipoContatoEnum.TELEFONE)) {
            // Relevance is shown read-only; nothing in this row can change it.
            TextField txtNivel = new TextField("Rel");
            txtNivel.setWidth("40px");
            txtNivel.setValue(cc.getNivelRelevancia().toString());
            txtNivel.setReadOnly(true);

            Span txtDados = new Span();
            txtDados.setVisible(false);
            Button btnPort = UIUtils.createSmallButton(LineAwesomeIcon.SATELLITE_DISH_SOLID, "Operadora e Portabilidade");
            btnPort.addClickListener(e -> {
                this.portabilidade(txtDados, cc.getValor());
            });

            h.add(txtNivel, btnPort, txtDados);
        }

        // Changing the type updates the contact at once, but the row keeps the fields built for
        // the old type until povoar rebuilds the rows.
        cb.addValueChangeListener(e -> {
            cc.setTipo(cb.getValue());
        });

        return h;
    }

	/**
	 * Fills txtDados with the operator's abbreviation name if set, else its name, then the
	 * portability date; when no record is found it shows "Sem Informações".
	 */
	public void portabilidade(Span txtDados, String numero) {
		try {
			// numero must parse as a Long; a non-numeric or null value throws inside the try, and
			// any exception leaves txtDados as it was.
			Portabilidade portabilidade = portabilidadeService.getPortabilidade(Long.valueOf(numero));
			if (portabilidade != null) {
				String port = "";
				if (portabilidade.getOperadora() != null) {
					port += "Operadora: ";
					port += (portabilidade.getOperadora().getAbreviacao() != null ? portabilidade.getOperadora().getAbreviacao().name() : portabilidade.getOperadora().getNome());
					// The separator is added even when no date follows, so the text can end in " -
					// ".
					port += " - ";
				}
				if (portabilidade.getDataHora() != null) {
					port += "Portabilidade: ";
					port += portabilidade.getDataHora().format(FormatDate.DATE_BR.toDTF());
				}
				txtDados.setText(port);
				txtDados.setVisible(true);
			} else {
				txtDados.setText("Sem Informações");
				txtDados.setVisible(true);
			}
		} catch (Exception e) {
		}

	}

 
}
