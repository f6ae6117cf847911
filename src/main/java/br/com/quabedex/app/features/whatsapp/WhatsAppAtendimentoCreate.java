/*
 * Runs a dialog that starts a WhatsApp atendimento, either for a contact passed in or for one the
 * user finds by phone, contact name or CPF/CNPJ. The create overloads store the contact, order and
 * user structure in fields, rebuild the reused components and open the dialog. They may also run
 * povoa at once for an order's client. The search button, the register and edit buttons and the
 * "Criar" button all read and write that shared state. "Criar" checks the selection, the block
 * list and the message, then goes through criarChamado to pick a document and criar to call
 * WhatsAppCreateService.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppBloqueioService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppCreateService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppRespostaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means Spring builds a new dialog for each injection, so the per-open state below
 * belongs to that one instance.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppAtendimentoCreate extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppService whatsAppService;
	
	@Autowired
	private WhatsAppContaService whatsappContaService;
	
	@Autowired
	private WhatsAppHaveService whatsAppHaveService;
	
	@Autowired
	private WhatsAppCreateService whatsAppCreateService;
	
	@Autowired
	private WhatsAppCadastroView whatsAppCadastroView;
	
	@Autowired
	private WhatsAppBloqueioService whatsAppBloqueioService;
	
	@Autowired
	private WhatsAppRespostaService respostaService;
	
	/**
	 * The fields, grid and message area are created once and reused on every create call, which is
	 * why create clears them and grid() resets columns each time.
	 */
	private final TextField fieldTelefone = new TextField("Telefone");
	private final TextField fieldCnpj = new TextField("Cnpj");
	private final TextField fieldNome = new TextField("Nome Contato");
	
	private final Grid<WhatsApp> grid = new Grid<>(WhatsApp.class);
	private final TextArea txtMensagem = new TextArea("Mensagem");
	
	/**
	 * Holds the contact passed to create. When it is null, the "Criar" handler fills it by
	 * reloading the selected grid row.
	 */
	private WhatsApp whatsapp;
	private Pedido pedido;
	private EstruturaUsuario eu;
	/**
	 * Handle for the opened-change listener placed on whatsAppCadastroView. clear() uses it to
	 * detach that listener again.
	 */
	private Registration registrationCadastro;
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
		clear();
	}
	
	private void clear() {
		if(registrationCadastro != null) {
			registrationCadastro.remove();
		}
	}
	
	public void create(EstruturaUsuario eu) {
		create(null, null, eu);
	}
	public void create(WhatsApp w, EstruturaUsuario eu) {
		create(w, null, eu);
	}
	/**
	 * Sets the state first, because the filter and footer builders and their listeners read
	 * whatsapp and pedido when they run.
	 */
	public void create(WhatsApp w, Pedido pedido, EstruturaUsuario eu) {
		try {
			this.eu = eu;
			this.pedido = pedido;
			this.whatsapp = w;

			clear();
			// The fields and grid are reused instance members, so old children must go before
			// being added again, and a new open starts with them empty.
			removeAll();
			fieldTelefone.clear();
			fieldCnpj.clear();
			fieldNome.clear();
			txtMensagem.clear();
			grid.setItems(new ArrayList<>());
			
			// With a contact given, the search fields and grid are hidden and the dialog shows
			// only the message, the ready-answer button and the footer. The grid is still added
			// but stays invisible.
			fieldTelefone.setVisible(this.whatsapp == null);
			fieldCnpj.setVisible(this.whatsapp == null);
			fieldNome.setVisible(this.whatsapp == null);
			
			grid.setVisible(this.whatsapp == null);
			grid.setHeight("250px");
			
			txtMensagem.setWidthFull();
			txtMensagem.setHeight("250px");
			
			// A new answer dialog is built on each open. When it closes, whatever message it holds
			// replaces the text in txtMensagem.
			WhatsAppRespostaDialog respostaDialog = new WhatsAppRespostaDialog(respostaService);
			Button btnResp = UIUtils.createSmallButton("Respostas Prontas", VaadinIcon.FONT);
			btnResp.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  e -> {
				respostaDialog.show();
				
				respostaDialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)  cl -> {
					if(!cl.isOpened()) {
						txtMensagem.setValue(respostaDialog.getMensagem());
					}
				});
			});
			
			setWidth("900px");

			if(this.whatsapp == null) {
				add(filtros());
			}
			
			add(grid());
			add(txtMensagem);
			add(btnResp);
			add(footer());
			
			open();
			
			// For an order, the client's CPF/CNPJ goes into the CNPJ field after opening. Phone
			// and name were just cleared, so povoa takes its CNPJ branch and lists that client's
			// contacts.
			if(pedido != null) {
				fieldCnpj.setValue(pedido.getCliente().getCpfCnpj());
				povoa();
			}
		} catch (Exception e) {
			UIUtils.showError(e.getMessage());
		}
	}
	
	private Grid<WhatsApp> grid() {
		// setColumns() with no names drops every column, including those added on an earlier open,
		// so the columns below never pile up across reuses.
		grid.setColumns();
		
		grid.addColumn(new ComponentRenderer<>((SerializableFunction<WhatsApp, Span> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getNumero()))).setHeader("Telefone").setFlexGrow(0).setWidth("150px");

		// The Login column appears only when isNeoCrm() from SecurityContext is true.
		if(isNeoCrm()) {
			grid.addColumn(new ComponentRenderer<>((SerializableFunction<WhatsApp, Span> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getLogin()))).setHeader("Login").setFlexGrow(0).setWidth("150px");
		}
		
		grid.addColumn(new ComponentRenderer<>((SerializableFunction<WhatsApp, Span> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getNome()))).setHeader("Nome Contato").setFlexGrow(0).setWidth("250px");
		grid.addColumn(new ComponentRenderer<>((SerializableFunction<WhatsApp, Span> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getCpfCnpj()))).setHeader("Cnpj(s)").setFlexGrow(0).setWidth("300px");
		
		return grid;
	}

	/**
	 * Builds the header row with the three search fields and the search, edit and register
	 * buttons.
	 */
	private HorizontalContainer filtros() {
		Button btnF = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH);
		btnF.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  e -> {
			// strips the country code "55" from numbers longer than 11 digits
			if(fieldTelefone.getValue() != null) {
				if(fieldTelefone.getValue().length() > 11) {
					if(fieldTelefone.getValue().startsWith("55"))
						fieldTelefone.setValue(fieldTelefone.getValue().substring(2));
				}
			}
			// The grid is emptied before the checks, so a rejected search also clears old results.
			grid.setItems(new ArrayList<>());
			
			// At least one of phone, CNPJ or name must be given.
			if((fieldTelefone.getValue() == null || fieldTelefone.getValue().isEmpty())
					&& fieldCnpj.getValue().isEmpty()
							&& fieldNome.getValue().isEmpty()) {
				UIUtils.showNotification("Informe pelo menos um telefone ou um Cnpj ou um nome");
				return;
			}
			
			// Phone and CNPJ together are refused. A name may go with either, but povoa then uses
			// the phone first.
			if(fieldTelefone.getValue() != null 
					&& !fieldTelefone.getValue().isEmpty() 
							&& fieldCnpj.getValue() != null 
								&& !fieldCnpj.getValue().isEmpty()) {
				UIUtils.showNotification("Informe um telefone OU um Cnpj");
				return;
			}
			
			povoa();
		});
		
		Button btnCadastro = UIUtils.createSmallButton("Cadastrar Novo");
		btnCadastro.setVisible(whatsapp == null);
		// Both buttons stay visible without the ATENDIMENTO_CREATE permission but are disabled.
		btnCadastro.setEnabled(hasPermission("ATENDIMENTO_CREATE"));
		btnCadastro.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  e -> {
			// Opens the register view, prefilled with the order client's document when an order is
			// present.
			whatsAppCadastroView.create(null, pedido == null ? null : pedido.getCliente().getCpfCnpj());
			// Reruns the search when the cadastro view closes so the new entry appears. The handle
			// is kept so clear() can remove it, and a previous one is removed first.
			clear();
			registrationCadastro = whatsAppCadastroView.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)  wcv -> {
				if(!wcv.isOpened()) {
					povoa();
				}
			});
		});
		
		Button btnPencil = UIUtils.createSmallButton("Editar", VaadinIcon.PENCIL);
		btnPencil.setVisible(whatsapp == null);
		btnPencil.setEnabled(hasPermission("ATENDIMENTO_CREATE"));
		// Needs a selected row. Only the first selected item is passed to the register view for
		// editing.
		btnPencil.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  e -> {
			if(grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione um cadastro para editar");
				return;
			}
			whatsAppCadastroView.create(grid.getSelectedItems().iterator().next(), pedido == null || pedido.getCliente() == null ? null : pedido.getCliente().getCpfCnpj());
		});

		HorizontalContainer h = new HorizontalContainer();
		h.add(UIUtils.createHeader("Criar Atendimento"));
		h.add(
				fieldTelefone,
				fieldCnpj,
				fieldNome,
				btnF,
				btnPencil,
				btnCadastro);
		
		return h;
	}

	/**
	 * Searches with one criterion, tried in order: phone, then name, then CPF/CNPJ. For a phone,
	 * whatsAppHaveService decides whether the number has WhatsApp and supplies the number form
	 * used for the lookup. That lookup shows at most one contact and leaves the grid as it is when
	 * none is found.
	 */
	private void povoa() {
		if(fieldTelefone.getValue() != null && !fieldTelefone.getValue().isEmpty()) {
			WhatsAppHave have = whatsAppHaveService.getHave(fieldTelefone.getValue());
			if(have != null && have.getHave()) {
				
				WhatsAppConta wc;
				// The user's own WhatsApp account wins. Otherwise the first account is used that
				// the service returns for the structure with the flags true and false. With no
				// account at all, the search stops.
				if(eu.getUsuario().getWhatsappConta() != null) {
					wc = eu.getUsuario().getWhatsappConta();
				}else {
					List<WhatsAppConta> contas = whatsappContaService.getContaByEstruturaAndAtendimentoAndMarketing(eu.getEstrutura(), true, false);
					if(contas.isEmpty()) {
						UIUtils.showNotification("Esta estrutura nao tem whatsapp instalado");
						return;
					}
					wc = contas.get(0);
				}
				
				WhatsApp w = whatsAppService.getAtendimentoByNumero(wc, have.getNumeroWhats());
				if(w != null) {
					grid.setItems(w);
				}
				
			}else {
				UIUtils.showNotification("Este número não tem whats");
			}
			have = null;
		}else if(fieldNome.getValue() != null && !fieldNome.getValue().isEmpty()) {
			// Name and CPF/CNPJ searches use getEstrutura() from SecurityContext, not the eu
			// passed to create.
			grid.setItems(whatsAppService.getByNomeContato(getEstrutura(), fieldNome.getValue()));
		}else if(fieldCnpj.getValue() != null && !fieldCnpj.getValue().isEmpty()) {
			
			// The document must pass ValidationUtil.isValidCnpjAndCpf. A null result list is shown
			// as an empty grid.
			if(!ValidationUtil.isValidCnpjAndCpf(fieldCnpj.getValue())) {
				UIUtils.showNotification("CNPJ inválido");
				return;
			}
			
			List<WhatsApp> lista = whatsAppService.getByCpfCnpj(fieldCnpj.getValue(), getEstrutura());
			grid.setItems(lista == null ? new ArrayList<>() : lista);
		}else {
			grid.setItems(new ArrayList<>());
		}
	}

	private FooterContainer footer() {
		Button btnC = UIUtils.createSmallButton("Criar", VaadinIcon.MAGIC);
		btnC.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  e -> {
			// A selection is required only when no contact was passed to create.
			if(whatsapp == null && grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione um item para criar o atendimento");
				return;
			}
			
			if(whatsapp == null) {
				// The selected row is reloaded by id through the service rather than used as the
				// grid holds it. The result stays in the whatsapp field.
				whatsapp = whatsAppService.getById(grid.getSelectedItems().iterator().next().getId());
			}
			
			// Blocked numbers are checked per structure, and creation stops with a message naming
			// the number.
			if(whatsAppBloqueioService.isBloqueado(getEstrutura(), whatsapp.getNumero())) {
				UIUtils.showNotification("Este número "+whatsapp.getNumero()+" está bloqueado, impossível criar atendimento");
				return;
			}
			
			// An empty message needs confirmation. criarChamado runs only from the confirm button,
			// and cancel just closes the confirmation.
			if(txtMensagem.getValue() == null || txtMensagem.getValue().isEmpty()) {
				var cd = new ConfirmationDialog("Criar Atendimento sem enviar mensagem", "Você está criando um atendimento sem enviar nenhuma mensagem. Confirma?");
			    cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  cancel -> cd.close());
			    cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  conf -> {
			    	criarChamado();
			    	cd.close();
			    });
			}else {
				criarChamado();
			}
		});
		
		Button btnF = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnF.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  e -> {
			close();
		});
		
		return new FooterContainer(btnF, btnC);
	}
	
	/**
	 * Before creating, the contact takes the user's WhatsApp account if the user has one. The
	 * contact's CPF/CNPJ text then decides which document goes to criar.
	 */
	private void criarChamado() {
		if(getUsuario().getWhatsappConta() != null) {
			whatsapp.setWhatsappConta(getUsuario().getWhatsappConta());
		}
		
		// A value that validates as a single CPF/CNPJ is used as it is. Otherwise, null means no
		// document, and other text is split on commas.
		if(ValidationUtil.isValidCnpjAndCpf(whatsapp.getCpfCnpj())) {
			criar(whatsapp, getEu(), whatsapp.getCpfCnpj(), txtMensagem.getValue());
		}else {
			
			if(whatsapp.getCpfCnpj() == null ) {
				criar(whatsapp, getEu(), null, txtMensagem.getValue());
				return;
			}
			
			String arrC[] = whatsapp.getCpfCnpj().split(",");
			
			// One part, for example "X" with no comma, is used directly. Several parts, for
			// example "X,Y", give two entries in a combo box dialog, and creation waits for a
			// choice.
			if(arrC.length == 1) {
				criar(whatsapp, getEu(), arrC[0], txtMensagem.getValue());
			}else {
				Dialog d = new Dialog();
				
				ComboBox<String> cnpjs = new ComboBox<>("Escolha o CNPJ", arrC);
				
				Button bf = UIUtils.createSmallButton("Fechar");
				bf.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  event -> {
					d.close();
				});
				
				Button bc = UIUtils.createSmallButton("Confirmar");
				bc.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)  event -> {
					if(cnpjs.getValue() == null) {
						UIUtils.showNotification("Escolha um CNPJ");
						return;
					}
					criar(whatsapp, getEu(), cnpjs.getValue(), txtMensagem.getValue());
					d.close();
				});
				d.add(
						cnpjs,
						new FooterContainer(bf, bc)
						);
				d.open();
			}
		}
	}

	/**
	 * Passes the order stored by create along with the chosen document and message. On success
	 * this dialog closes. On failure an information dialog shows the exception message and this
	 * dialog stays open.
	 */
	private void criar(WhatsApp whatsApp, EstruturaUsuario eu, String documento, String msg) {
		try {
			whatsAppCreateService.criar(whatsApp, eu, documento, msg, pedido);
			
			close();
			UIUtils.showNotification("Atendimento criado com sucesso");
		} catch (Exception e) {
			InformationDialog.show("Impossível abrir atendimento", e.getMessage());
		}
	}
   
}
