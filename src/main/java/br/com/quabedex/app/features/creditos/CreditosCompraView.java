/*
 * Dialog where the user buys credits: a form collects billing data, creates a Stark Bank invoice,
 * saves it as a CreditosFatura and shows its payment QR code. A grid lists the user's invoices,
 * with actions to reopen the QR code or cancel. create must be called first; it stores the
 * EstruturaUsuario in eu, builds the form and the grid, opens the dialog and loads the balance.
 * Payment is confirmed from the QR dialog: isPaid asks Stark Bank for the invoice status and, once
 * it is paid, hands the invoice to CreditosService.pagar, after which the grid is reloaded.
 */
package br.com.quabedex.app.features.creditos;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.creditos.model.CreditosFatura;
import br.com.quabedex.app.features.creditos.model.CreditosFaturaStatusEnum;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.endereco.EnderecoView;
import br.com.quabedex.app.features.endereco.model.Endereco;
import br.com.quabedex.app.features.endereco.model.EnderecoTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.starkbank.StarkBankQrcodeView;
import br.com.quabedex.app.features.starkbank.StarkBankService;
import br.com.quabedex.app.features.starkbank.StarkBankTipoEnum;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.starkbank.Invoice;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Each view that injects it owns one instance, so the fields below hold state for that view.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CreditosCompraView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private CreditosService creditosService;

	@Autowired
	private StarkBankService starkBankService;

	@Autowired
	private MailingService mailingService;

	@Autowired
	private CepService cepService;

	@Autowired
	private UsuarioService usuarioService;

	/**
	 * Rebuilt on each create call from the user's stored address; createBuyStark puts it in the
	 * form and reads its errors and its value when an invoice is created.
	 */
	private EnderecoView enderecoView;

	private EstruturaUsuario eu;

	private Button btnFechar;

	private Grid<CreditosFatura> grid;

	private TextField saldo;

	@Override
	protected void onDetach(final DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	/**
	 * Can be called again on the same instance: removeAll drops the previous contents and every
	 * component is rebuilt. enderecoView is built before createBuyStark runs, because that method
	 * adds it to the form.
	 */
	public void create(final EstruturaUsuario eu) {
		enderecoView = new EnderecoView(cepService, getEnd(eu.getUsuario()), EnderecoTipoEnum.COMERCIAL, "Endereço");
		removeAll();

		this.eu = eu;
		setCloseOnOutsideClick(false);
		setWidth("950px");
		setMinHeight("700px");

		saldo = new TextField("Saldo Atual");

		add(UIUtils.createHeader("Comprar créditos"));

		// Created here, before createBuyStark, because that method puts this button in the form's
		// footer.
		btnFechar = UIUtils.createSmallButton("Fechar");

		add(createBuyStark());
		add(UIUtils.createHeader("Suas Faturas"));
		// createGrid also loads the rows, which needs eu to be set above.
		add(createGrid());

		btnFechar.addClickListener(event -> {
			close();
		});

		open();
		// Runs after eu and saldo are assigned, since it reads both.
		atualizarSaldo();
	}

	private void atualizarSaldo() {
		// Prefixes the plain toString of the credit returned for eu with "R$ "; no locale
		// formatting is applied.
		saldo.setValue("R$ " + creditosService.getCredito(eu).toString());
	}

	public Button getCloseButton() {
		return btnFechar;
	}

	private Grid<CreditosFatura> createGrid() {

		grid = new Grid<>(CreditosFatura.class);

		grid.setWidthFull();
		grid.setHeight("300px");
		// Called with no arguments, setColumns removes the columns that the Grid(Class)
		// constructor generated from bean properties, so only the columns added below are shown.
		grid.setColumns();

		// Reopens the payment QR code of invoices still open
		grid.addComponentColumn((ValueProvider<CreditosFatura, com.vaadin.flow.component.Component> & Serializable) item -> {
			Button btn = UIUtils.createSmallButton("QRCODE");
			// Shown only for invoices that have a Stark Bank id and are EM_ABERTO; a click fetches
			// the current invoice from Stark Bank, so the QR view gets its live data.
			btn.setVisible(item.getStarkId() != null && !item.getStarkId().isEmpty()
					&& item.getStatus().equals(CreditosFaturaStatusEnum.EM_ABERTO));
			btn.addClickListener(event -> {
				com.starkbank.Invoice invoice = starkBankService.getInvoice(item.getStarkId());
				openQrcode(item, invoice);
			});
			return btn;
		}).setHeader("Acessar").setFlexGrow(0).setWidth("120px");

		grid.addComponentColumn((ValueProvider<CreditosFatura, com.vaadin.flow.component.Component> & Serializable) item -> {

			Button btnCancelar = UIUtils.createSmallButton("Cancelar");
			// Cancelling is allowed only while EM_ABERTO; confirming cancels through the service
			// and then reloads the grid, so the row's buttons follow the new status.
			btnCancelar.setEnabled(item.getStatus().equals(CreditosFaturaStatusEnum.EM_ABERTO));
			btnCancelar.addClickListener(event -> {
				ConfirmationDialog cd = new ConfirmationDialog("Cancelar Fatura", "Confirma o cancelamento da fatura?");
				cd.getCancel().addClickListener(event0 -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(event0 -> {
					creditosService.cancelarFatura(item);
					UIUtils.showNotification("Fatura cancelada com sucesso");
					atualizarGrid();
					cd.close();
				});
			});

			return btnCancelar;
		}).setHeader("Cancelar").setFlexGrow(0).setWidth("120px");

		// Link to the invoice PDF once it exists, otherwise its processing state
		grid.addComponentColumn((ValueProvider<CreditosFatura, com.vaadin.flow.component.Component> & Serializable) item -> {
			// Without a link, a CANCELADA invoice shows "Cancelado" and any other status shows
			// "Processando".
			if (item.getLinkPdfEnotas() == null || item.getLinkPdfEnotas().isEmpty()) {
				if (item.getStatus().equals(CreditosFaturaStatusEnum.CANCELADA)) {
					return new Span("Cancelado");
				} else {
					return new Span("Processando");
				}
			}

			Anchor anchor = new Anchor(item.getLinkPdfEnotas());
			anchor.setText("Baixar");
			anchor.setTitle("Baixar PDF da Nota fiscal");
			anchor.setVisible(item.getLinkPdfEnotas() != null && !item.getLinkPdfEnotas().isEmpty());
			anchor.setTarget("_blank");

			return anchor;
		}).setHeader("NF").setFlexGrow(0).setWidth("180px");

		// Shows the raw enum constant name, not a translated label.
		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<CreditosFatura> & Serializable) p -> p.getStatus().name()))
				.setHeader("Status").setFlexGrow(0).setWidth("150px");
		// Columns keyed by a string take their value and header from the CreditosFatura property
		// of that name.
		grid.addColumn("valor").setFlexGrow(0).setWidth("150px");
		grid.addColumn("cpfCnpj").setFlexGrow(0).setWidth("160px");
		grid.addColumn(new ComponentRenderer<>((SerializableFunction<CreditosFatura, Span> & Serializable) p -> UIUtils
				.createBreakWrapSpan(p.getNome()))).setHeader("Nome").setFlexGrow(0).setWidth("250px");

		// Runs after grid is assigned, since atualizarGrid reads the field.
		atualizarGrid();

		return grid;
	}

	private HorizontalContainer createBuyStark() {

		Usuario u = getEu().getUsuario();

		HorizontalContainer h = new HorizontalContainer();

		TextField cnpj = new TextField("CPF/CNPJ");
		TextField nome = new TextField("Nome");

		// Prefills the form from the stored user; a null or empty field leaves its input blank.
		if (u.getCpf() != null && !u.getCpf().isEmpty())
			cnpj.setValue(StringUtil.numbersOnly(u.getCpf()));
		if (u.getNome() != null && !u.getNome().isEmpty())
			nome.setValue(u.getNome());

		TextField celular = new TextField("Celular");

		if (u.getCelular() != null && !u.getCelular().isEmpty())
			celular.setValue(u.getCelular());

		EmailField email = new EmailField("E-mail");

		if (u.getEmail() != null && !u.getEmail().isEmpty())
			email.setValue(u.getEmail());

		// The minimum in the label is enforced only when the button is clicked.
		NumberField valor = new NumberField("Valor(Min R$25,00)");

		// Keeps digits only and fills the name from the CNPJ lookup
		cnpj.addValueChangeListener(e -> {

			// Setting the cleaned text fires this listener again; on that pass c equals the value,
			// so nothing more is set. Example: "12.345.678/0001-00" becomes 14 digits and starts
			// the lookup, while an 11-digit CPF never does.
			String c = StringUtil.numbersOnly(e.getValue());

			if (!c.equals(e.getValue())) {
				cnpj.setValue(c);
			}

			if (cnpj.getValue().length() == 14) {
				// A null result is treated as an invalid CNPJ and clears the name.
				Mailing m = mailingService.buscarCnpj(c);
				if (m != null) {
					nome.setValue(m.getNome());
				} else {
					UIUtils.showNotification("CNPJ Inválido");
					nome.setValue("");
				}
			}

		});

		valor.setWidth("130px");

		Button btnCriarFatura = UIUtils.createSmallButton("Criar Fatura");
		// Disabling on click blocks double submits; the click handler turns the button back on
		// before it acts on validation, so the user can retry after an error or after an invoice
		// is created.
		btnCriarFatura.setDisableOnClick(true);

		h.add(cnpj, nome, celular, email);
		h.add(valor, enderecoView, new FooterContainer(btnFechar, btnCriarFatura));

		btnCriarFatura.addClickListener(event -> {

			// Failed checks are gathered into one newline-separated message, so the user sees
			// every problem at once; any message stops the flow before an invoice is created.
			String erro = "";

			if (!ValidationUtil.isValidCnpjAndCpf(cnpj.getValue())) {
				erro += "CPF/CNPJ inválido\n";
			}

			// Example: an empty field or 24.99 fails, while 25.00 passes.
			if (valor.getValue() == null || valor.getValue() < 25) {
				erro += "Valor minimo de compra R$ 25,00\n";
			}

			if (nome.getValue() == null || nome.getValue().isEmpty()) {
				erro += "Informe seu nome\n";
			}

			if (!ValidationUtil.isValidEmail(email.getValue())) {
				erro += "E-mail inválido\n";
			}

			if (!TelefoneUtil.isCelular(celular.getValue())) {
				erro += "Celular inválido\n";
			}

			if (!enderecoView.getErros().isEmpty()) {
				erro += enderecoView.getErros();
			}

			btnCriarFatura.setEnabled(true);

			if (!erro.isEmpty()) {
				UIUtils.showNotification(erro);
				return;
			}

			// The Stark Bank invoice is created first, due two days from today, because the local
			// record stores its id and its link.
			Invoice invoice = starkBankService.createInvoice(StarkBankTipoEnum.CREDITO, getEu(), cnpj.getValue(),
					nome.getValue(), email.getValue(), valor.getValue(), LocalDate.now().plusDays(2));

			CreditosFatura cf = new CreditosFatura();
			cf.setCpfCnpj(cnpj.getValue());
			cf.setDataHora(LocalDateTime.now());
			cf.setEmail(email.getValue());
			cf.setEstruturaUsuario(eu);
			cf.setNome(nome.getValue());
			cf.setStatus(CreditosFaturaStatusEnum.EM_ABERTO);
			cf.setTelefone(celular.getValue());
			cf.setValor(BigDecimal.valueOf(valor.getValue()));
			cf.setStarkId(invoice.id);

			Endereco end = enderecoView.getValue();

			// Stores the billing data back on the user
			u.setCpf(cnpj.getValue());
			// The user's stored CPF and address are overwritten with what was entered here, so
			// forms built later from this user start with them.
			u.setCep(end.getCep());
			u.setLogradouro(end.getLogradouro());
			u.setNumero(end.getNumero());
			u.setCompl(end.getComplemento());
			u.setBairro(end.getBairro());
			u.setCidade(end.getCidade());
			u.setEstado(end.getEstado());

			usuarioService.salvar(u, eu);

			cf.setUrl(invoice.link);

			creditosService.salvarFatura(cf);

			// The grid is not reloaded here; closing or validating in the QR dialog does that, and
			// then the new invoice appears.
			openQrcode(cf, invoice);
		});

		return h;
	}

	/**
	 * Used both for a new invoice and when one is reopened from the grid. Closing also checks
	 * payment, so a user who paid and simply closes still gets the invoice credited.
	 */
	private void openQrcode(CreditosFatura cf, Invoice invoice) {
		StarkBankQrcodeView qrView = new StarkBankQrcodeView();
		qrView.criar(invoice);

		Button btnClose = qrView.getBtnClose();

		btnClose.addClickListener(event -> {
			if (isPaid(cf, invoice)) {
				UIUtils.showNotification("Fatura paga com sucesso! O valor já foi creditado no seu saldo! OBRIGADO!");
			}
			qrView.close();
			atualizarGrid();
		});

		Button btnValidar = qrView.getBtnValidar();
		// Hidden for invoices that are no longer EM_ABERTO; the status checked is the one cf held
		// when the dialog opened.
		btnValidar.setVisible(cf.getStatus().equals(CreditosFaturaStatusEnum.EM_ABERTO));
		btnValidar.addClickListener(event -> {
			// On success the dialog closes; otherwise it stays open so the user can pay and check
			// again.
			if (isPaid(cf, invoice)) {
				UIUtils.showNotification("Fatura paga com sucesso! O valor já foi creditado no seu saldo! OBRIGADO!");
				qrView.close();
			} else {
				UIUtils.showNotification("Fatura ainda não foi paga");
			}
			atualizarGrid();
		});
	}

	// Checks the invoice at Stark Bank and credits the invoice once it is paid
	private boolean isPaid(CreditosFatura cf, Invoice invoice) {
		// Fetches a fresh copy by id, because the status on the passed invoice dates from when it
		// was created or fetched.
		Invoice i = starkBankService.getInvoice(invoice.id);
		// Only the exact status string "paid" counts; any other status returns false and changes
		// nothing.
		if (i.status.equals("paid")) {
			creditosService.pagar(cf);
			return true;
		}
		return false;
	}

	private void atualizarGrid() {
		// Replaces all rows with the full list for eu, without paging.
		grid.setItems(creditosService.getFaturasByEstruturausuario(eu));
	}

	/**
	 * Builds the starting value for EnderecoView from the user's address fields, mapping compl to
	 * complemento; a null user gives an empty Endereco.
	 */
	private Endereco getEnd(Usuario u) {
		Endereco end = new Endereco();

		if (u == null) {
			return end;
		}

		end.setBairro(u.getBairro());
		end.setCep(u.getCep());
		end.setCidade(u.getCidade());
		end.setComplemento(u.getCompl());
		end.setEstado(u.getEstado());
		end.setLogradouro(u.getLogradouro());
		end.setNumero(u.getNumero());

		return end;
	}

}
