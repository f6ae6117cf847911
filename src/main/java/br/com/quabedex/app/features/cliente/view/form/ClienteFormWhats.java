/*
 * Shows and edits the WhatsApp contact records linked to a client's CPF/CNPJ, one row per record,
 * and saves them through the injected services. create rebuilds the whole panel from the services
 * on every call: when the owner calls it, when the insert button adds a blank unsaved row, and
 * when salvar finishes a save. A row's save button validates the row and checks that the number
 * has WhatsApp. It then either updates an existing record for that number or fills in the row's
 * own record, and salvar also records the e-mail as a verified contact of the client. Permissions
 * decide which fields are editable and which buttons appear.
 */
package br.com.quabedex.app.features.cliente.view.form;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.whatsapp.WhatsAppAtendimentoDialog;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppFuncaoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype: each form that injects it owns one instance, with its own form state and its own
 * injected dialog.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@SuppressWarnings("serial")
public class ClienteFormWhats extends VerticalLayout implements SecurityContext{

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppService whatsAppService;
	
	@Autowired
	private WhatsAppContaService whatsappContaService;
	
	@Autowired
	private WhatsAppAtendimentoDialog whatsAppConversasDialog;
	
	@Autowired
	private WhatsAppHaveService haveService;
	
	@Autowired
	private TelefoneService telefoneService;
	
	@Autowired
	private ClienteService clienteService;
	
	/**
	 * Reassigned for every row in create, so after a build it refers to the last row's image; each
	 * click handler reads its own row's text field rather than this field.
	 */
	private Image anchorTel;
	
	private Cliente cliente;
	
	/**
	 * Called by salvar after every save; may be null, in which case it is skipped.
	 */
	private Consumer<Cliente> listener;
	
	public ClienteFormWhats() {
		super();
	}
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}
	
	public WhatsAppHave getHave(String numero) {
		return haveService.getHave(numero);
	}
	
	public boolean temBusiness(Estrutura e) {
		// True when the account lookup for the given structure returns a non-empty list.
		return !whatsappContaService.getContaByEstruturaAtendimento(e).isEmpty();
	}
	
	/**
	 * Returns this panel so the caller can add it directly. For a null client or a client without
	 * a CPF/CNPJ, only the separator and header are built. The panel is enabled only when the
	 * client has an id.
	 */
	public VerticalLayout create(Cliente cli, boolean novo, Consumer<Cliente> listener) {
		this.cliente = cli;
		this.listener = listener;
		
		removeAll();
		
		setMargin(false);
		setPadding(false);
		setSpacing(false);
		
		removeAll();
		setEnabled(cliente != null ? (cliente.getId() != null) : false);
		
		add(new Hr());
		add(UIUtils.createHeader("Cadastro WhatsApp"));
		UIUtils.setBorder(BorderStyle.GROOVE, this);
		
		if(cliente != null && cliente.getCpfCnpj() != null) {
			
			Button btnInsertWhats = UIUtils.createSmallButton("Inserir", VaadinIcon.PLUS,"Inserir novo cadastro");
			btnInsertWhats.setVisible(hasPermission("ATENDIMENTO_CADASTRO_CREATE"));
			// Rebuilds the panel with novo=true, which appends one unsaved record tied to the
			// first account found for the current structure.
			btnInsertWhats.addClickListener(e -> create(cliente, true, listener));
			
			VerticalLayout content = new VerticalLayout();
			add(content,btnInsertWhats);
			
			List<WhatsApp> wl = whatsAppService.getByCpfCnpj(cliente.getCpfCnpj(),getEstrutura());
			
			if(novo) {
				List<WhatsAppConta> contas = whatsappContaService.getContaByEstruturaAtendimento(getEstrutura());
				
				// With no account, the method returns before any row is drawn, leaving only the
				// header, the empty content box and the insert button.
				if(contas.size() <= 0) {
					UIUtils.showNotification("Não há conta de whatsapp cadastrada");
					return this;
				}
				
				WhatsAppConta conta = contas.get(0);
				WhatsApp wn = new WhatsApp();
				wn.setCnpjEscolhido(cliente.getCpfCnpj());
				wn.setCpfCnpj(cliente.getCpfCnpj());
				wn.setDataHoraCriacao(LocalDateTime.now());
				// The new record has no id, so its Desvincular and Conversas buttons stay disabled
				// until it is saved and the panel is rebuilt.
				wn.setEtapa(WhatsAppEtapaEnum.FECHADO);
				wn.setUltimoAtendente(getEu());
				wn.setWhatsappConta(conta);
				
				// The service may return null; a fresh list is used so the new record still gets a
				// row.
				wl = wl == null ? new ArrayList<>() : wl;
				wl.add(wn);
			}
			
			if(wl == null) {
				return this;
			}
			
			for (WhatsApp w : wl) {
				HorizontalContainer h = new HorizontalContainer();
				
				anchorTel = new Image("images/phone20.png", "3CX");

				
				TextField txtTelefone = new TextField("Número");
				if(w.getNumero() != null) {
					anchorTel.setWidth("20px");
					anchorTel.setHeight("20px");
					txtTelefone.setValue(w.getNumero());
					
					// The call icon is hidden for numbers on the do-not-disturb list unless the
					// user holds IGNORAR_NAO_PERTURBE.
					if(!hasPermission("IGNORAR_NAO_PERTURBE") && telefoneService.isNaoPerturbe(txtTelefone.getValue())) {
						anchorTel.setVisible(false);
					}
				
					// The number is passed as the script argument $0 instead of being joined into
					// the script text, and it is read from the field at click time.
					anchorTel.addClickListener(e -> UI.getCurrent().getPage().executeJs("window.open('https://pbx.example/webclient/#/people?phone=' + $0,'3cxWindow','width=500,height=500')", txtTelefone.getValue()));
				}else {
					anchorTel.setVisible(false);
				}
				
				// The number is editable with the create permission, while name, e-mail and
				// function need the change permission.
				txtTelefone.setReadOnly(!hasPermission("ATENDIMENTO_CADASTRO_CREATE"));
				
				txtTelefone.setWidth("160px");
				
				TextField txtWNome = new TextField("Nome");
				txtWNome.setValue(w.getNome() == null ? "" : w.getNome());
				txtWNome.setReadOnly(!hasPermission("ATENDIMENTO_CADASTRO_CHANGE"));
				
				EmailField txtWEmail = new EmailField("E-mail");
				txtWEmail.setValue(w.getEmail() == null ? "" : w.getEmail());
				txtWEmail.setReadOnly(!hasPermission("ATENDIMENTO_CADASTRO_CHANGE"));
				
				TextField txtWFuncao = new TextField("Função");
				txtWFuncao.setValue(w.getFuncao() == null ? "" : w.getFuncao().name());
				txtWFuncao.setReadOnly(!hasPermission("ATENDIMENTO_CADASTRO_CHANGE"));
				
				// Only one of this combo box and the read-only text field is added to the row,
				// chosen by the change permission further down; Save reads the combo value.
				ComboBox<WhatsAppFuncaoEnum> cbFuncao = new ComboBox<>("Função",WhatsAppFuncaoEnum.values());
				cbFuncao.setValue(w.getFuncao());
				cbFuncao.setItemLabelGenerator(Enum::name);
				
				Button btnDesvincular = UIUtils.createSmallButton("Desvincular");
				btnDesvincular.setEnabled(w.getId() != null);
				btnDesvincular.addClickListener(e -> {
					
					ConfirmationDialog cd = new ConfirmationDialog("Desvincular",
							"Tem certeza que deseja desvincular esse número de whatsapp deste cliente?");
					cd.getCancel().addClickListener(cancel -> cd.close());
					cd.getConfirm().addClickListener(conf -> {
						cd.close();
						
						// Removes this client's CPF/CNPJ from the record's comma list, saves the
						// record and disables the row instead of rebuilding, so the row stays
						// visible but inert.
						w.setCpfCnpj(StringUtil.removeItemFromStringList(w.getCpfCnpj(), cliente.getCpfCnpj()));
						whatsAppService.save(w);
						UIUtils.showNotification("Salvo com sucesso");
						h.setEnabled(false);
					});
				});
				
				Button btnSave = UIUtils.createSmallButton("Salvar");
				btnSave.setVisible(hasPermission("ATENDIMENTO_CADASTRO_CHANGE"));
				btnSave.addClickListener(e -> {
					// Non-digits are stripped first, so spaces, dashes or parentheses in the typed
					// number do not reach TelefoneUtil.
					String numero = StringUtil.numbersOnly(txtTelefone.getValue());
					if(!TelefoneUtil.isValid(numero)) {
						UIUtils.showNotification("Telefone inválido");
						return;
					}
					
					WhatsAppHave have = haveService.getHave(numero);
					
					// A null lookup and a negative answer give the same message.
					if(have == null) {
						UIUtils.showNotification("Este número não tem whatsapp");
						return;
					}
					
					if(!have.getHave()) {
						UIUtils.showNotification("Este número não tem whatsapp");
						return;
					}
					
					if(txtWNome.getValue() == null || txtWNome.getValue().isEmpty()) {
						UIUtils.showNotification("Nome é obrigatório");
						return;
					}
					
					// Any value failing ValidationUtil, including an empty field, is reported as a
					// missing e-mail.
					if(!ValidationUtil.isValidEmail(txtWEmail.getValue())) {
						UIUtils.showNotification("E-mail é obrigatório");
						return;
					}
					
					if(cbFuncao.getValue() == null) {
						UIUtils.showNotification("Função é obrigatório");
						return;
					}
					
					WhatsAppConta wc;
					
					// conta usada para verificar se o whatsapp já existe
					if(getUsuario().getWhatsappConta() != null) {
						wc = getUsuario().getWhatsappConta();
					}else {
						// Falls back to the first structure account matching the flags true,false;
						// with none, wc is null and both the lookup and a new record use a null
						// account.
						List<WhatsAppConta> contas = whatsappContaService.getContaByEstruturaAndAtendimentoAndMarketing(getEstrutura(),true,false);
						if(contas.size() <= 0) {
							wc = null;
						}else {
							wc = contas.get(0);
						}
					}
					
					// The lookup uses the number returned by the have check, not the typed digits,
					// and that form is also what gets stored.
					WhatsApp wExists = whatsAppService.getAtendimentoByNumero(wc, have.getNumeroWhats());
					
					// existe whatsapp
					if(wExists != null) {
						wExists.setNumero(have.getNumeroWhats());
						wExists.setNome(txtWNome.getValue());
						wExists.setEmail(txtWEmail.getValue());
						wExists.setFuncao(cbFuncao.getValue());
						
						// A missing, empty or literal "null" CPF/CNPJ list is treated as unlinked
						// and replaced by this client's value.
						if(wExists.getCpfCnpj() == null || wExists.getCpfCnpj().equals("null") || wExists.getCpfCnpj().isEmpty()) {
							wExists.setCpfCnpj(cliente.getCpfCnpj());
							salvar(wExists);
						}else {
							
							// Only whole entries of the comma list are matched.
							if(Arrays.asList(wExists.getCpfCnpj().split(",")).contains(cliente.getCpfCnpj())) {
								salvar(wExists);
							}else {
								
								// Nothing is saved unless the user confirms; confirming appends a
								// comma and the client's CPF/CNPJ, so "111" becomes "111,222" for
								// client "222".
								ConfirmationDialog cd = new ConfirmationDialog("Ja existe", "Este número já está vinculado ao(s) Cnpj(s) " +
							wExists.getCpfCnpj() + ". Deseja incluir mais este cnpj?");
								cd.getCancel().addClickListener(ec -> cd.close());
								
								cd.getConfirm().addClickListener(ec -> {
									wExists.setCpfCnpj(wExists.getCpfCnpj() + "," + cliente.getCpfCnpj());
									salvar(wExists);
									cd.close();
								});
							}
						}
					}else {
						// nao existe whatsapp
						w.setNumero(have.getNumeroWhats());
						// The row's own record is filled and saved only when no record exists for
						// the number; otherwise the existing record is saved instead.
						w.setWhatsappConta(wc);
						w.setNome(txtWNome.getValue());
						w.setEmail(txtWEmail.getValue());
						w.setFuncao(cbFuncao.getValue());
						salvar(w);
					}
				});
				
				h.add(txtTelefone,anchorTel,txtWNome,txtWEmail);
				
				if(hasPermission("ATENDIMENTO_CADASTRO_CHANGE")) {
					h.add(cbFuncao);
				}else {
					h.add(txtWFuncao);
				}
				

				Button btn = UIUtils.createSmallButton("Conversas");
				// Conversations need both the view permission and a saved record.
				btn.setEnabled(hasPermission("ATENDIMENTO_CONVERSAS_VIEW") && w.getId() != null);
				btn.addClickListener(e -> {
					whatsAppConversasDialog.show(w, cliente.getCpfCnpj());
				});
				
				h.add(btn);
				
				if(hasPermission("ATENDIMENTO_CADASTRO_CHANGE")) {
					h.add(btnSave);
				}
				
				if(hasPermission("ATENDIMENTO_DESVINCULAR_CLIENTE")) {
					h.add(btnDesvincular);
				}
				content.add(h);
				content.add(new Hr());
			}
			
			return this;
		}
		
		return this;
	}
	
	/**
	 * Updates the client's e-mail contacts before saving the record, then notifies the listener
	 * and rebuilds the panel with novo=false, which reloads rows from the service and drops any
	 * unsaved ones.
	 */
	private void salvar(WhatsApp w) {
		if(w.getEmail() != null && ValidationUtil.isValidEmail(w.getEmail())) {
			///EMAIl do crm
			ClienteContato cc = new ClienteContato(cliente, TipoContatoEnum.EMAIL, w.getEmail().trim().toLowerCase());
			
			// Presence depends on ClienteContato equality; a new contact is added as VALIDO, the
			// client is saved, and the returned client replaces the field.
			if(!cliente.getClienteContato().contains(cc)) {
				cc.setVerificado(ClienteContatoVerficadoEnum.VALIDO);
				
				
				cliente.getClienteContato().add(cc);
				cliente = clienteService.salvar(cliente,getEu());
			}else {
				
				cliente.getClienteContato().forEach(e -> {
					if(e.getTipo().equals(TipoContatoEnum.EMAIL)) {
						
						// Compares against the e-mail as stored (trimmed, lowercased), and saves the
						// client once for each matching contact.
						if(e.getValor().equals(w.getEmail().trim().toLowerCase())) {
							e.setVerificado(ClienteContatoVerficadoEnum.VALIDO);
							
							cliente = clienteService.salvar(cliente,getEu());
						}
					}
				});
			}
		}
		
		whatsAppService.save(w);
		
		if(listener != null) {
			// The listener gets the client as last returned by clienteService, or the unchanged
			// client when no contact was updated.
			listener.accept(cliente);
		}
		
		UIUtils.showNotification("Salvo com sucesso");
		create(cliente,false, listener);
	}
}
