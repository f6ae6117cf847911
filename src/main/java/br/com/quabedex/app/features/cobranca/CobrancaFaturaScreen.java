/*
 * Builds a Vaadin panel that lists the invoices of one subscription, with actions to change,
 * cancel, manually settle, create and issue tax notes for them. create builds the toolbar buttons
 * and grid columns, then loads rows through povoa. The action buttons lead into openInvoice, a
 * create-or-edit dialog, or update, a justification dialog for cancelling or manually settling.
 * Each of these calls the invoice service and then calls povoa again to reload the grid. The grid
 * and the financeiro flag are assigned in create, so create must run before any other method here.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.model.StatusPagamento;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.cobranca.service.CobrancaFaturaService;
import br.com.quabedex.app.features.cobranca.service.CobrancaService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.starkbank.StarkBankService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.starkbank.Boleto;
import com.starkbank.Invoice;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each view that injects it its own instance, living as long as that view.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CobrancaFaturaScreen extends VerticalContainer implements SecurityContext, Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private CobrancaService cobrancaService;
	@Autowired
	private CobrancaAssinaturaService cas;
	@Autowired
	private CobrancaFaturaService cobrancaFaturaService;
	@Autowired
	private ConfigurationsService configurationsService;
	@Autowired
	private StarkBankService bankService;
	/**
	 * Assigned in create and read by every button listener and by povoa, so it always refers to
	 * the most recently built grid.
	 */
	private Grid<CobrancaFatura> grid;
	/**
	 * Created once per instance and added to each layout create builds; no click listener is
	 * attached here, so the host reaches it through getBtnClose.
	 */
	private final Button btnClose = UIUtils.createSmallButton("Fechar");
	/**
	 * These three input fields are replaced on each openInvoice call, and the save listener of
	 * that dialog reads them.
	 */
	private NumberField valor;
	private ComboBox<CobrancaTipoEnum> cbTipo;
	private DatePicker dataVencimento;
	

	/**
	 * Set on each create call; controls the finance-only buttons and the observation column.
	 */
	private boolean financeiro;

	public CobrancaFaturaScreen() {
		super();
	}

	@Override
	protected void onDetach(final DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}


	public Button getBtnClose() {
		return btnClose;
	}

	/**
	 * Builds and returns a fresh layout for the subscription ca, or for no subscription when ca is
	 * null, which hides the actions that need one. eu must have a user, because its login decides
	 * financeiro.
	 */
	public VerticalContainer create(final CobrancaAssinatura ca, EstruturaUsuario eu) {
		VerticalContainer lay = new VerticalContainer();
		// Membership is an exact match against the entries of the configuration value, split on
		// commas, semicolons or whitespace. A listed login enables the finance-only actions and the observation column.
		financeiro = Arrays.asList(configurationsService.get(ConfigurationEnum.LOGINS_ACESSO_ASSINATURAS).getValor().split("[\\s,;]+")).contains(eu.getUsuario().getLogin());
		
		lay.removeAll();
		lay.setFull();

		//INICIO ALTERAR
		final Button btnAlterar = UIUtils.createSmallButton("Alterar");
		// Permission is checked for the login from the security context, not for eu.
		btnAlterar.setVisible(cas.temPermissao(getUsuario().getLogin()) && ca != null);
		btnAlterar.addClickListener((e) -> {
			// Grid selection defaults to single mode, so the first selected item is the only one.
			if (grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione uma fatura para alterar");
				return;
			} else {
				CobrancaFatura cf = grid.getSelectedItems().iterator().next();
				// Only open invoices can be changed, and only PIX invoices. Boletos must be
				// removed and created again.
				if (!cf.getStatus().equals(StatusPagamento.EM_ABERTO)) {
					UIUtils.showNotification("Fatura não permite cancelamento/alteração");
					return;
				}
				if (!cf.getTipo().equals(CobrancaTipoEnum.PIX)) {
					UIUtils.showNotification("Alteração apenas em PIX. Boleto deve excluir e criar outro.");
					return;
				}
				// The selected invoice has an id, so openInvoice takes its edit branch and locks
				// the type.
				openInvoice(ca, cf);
			}
		});
		//FIM ALTERAR
		
		//INICIO BAIXA MANUAL
		final Button btnBaixar = UIUtils.createSmallButton("Baixar manual");
		btnBaixar.setVisible(financeiro && ca != null);
		btnBaixar.addClickListener((e) -> {

			// The selection is checked when the user confirms, not when the dialog opens.
			ConfirmationDialog cd = new ConfirmationDialog("Baixa Manual", "Tem certeza que Baixar manualmente este pagamento?");
			cd.getCancel().addClickListener(cancel -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(conf -> {
				if (grid.getSelectedItems().size() <= 0) {
					UIUtils.showNotification("Selecione uma fatura para baixar");
					return;
				} else {
					CobrancaFatura cf = grid.getSelectedItems().iterator().next();
					if (!cf.getStatus().equals(StatusPagamento.EM_ABERTO)) {
						UIUtils.showNotification("Fatura não permite baixa");
						return;
					} else {
						//realizar baixa
						cf.setDataPagamento(LocalDate.now());
						cf.setStatus(StatusPagamento.BAIXA_MANUAL);
						cf.setValorPago(cf.getValor());
						update(cf, TipoUpdateFaturaEnum.BAIXA);
						cd.close();
						// update only opens its dialog and returns, so this reload runs while that
						// dialog is still open. Saving the dialog reloads again.
						povoa(ca);
					}
				}
			});
		});
		//FIM BAIXA MANUAL

		//INICIO CANCELAR
		final Button btnCancelarFatura = UIUtils.createSmallButton("Cancelar");
		// Cancelling is offered only to finance logins, and the invoice must still be open.
		btnCancelarFatura.setVisible(financeiro && ca != null);
		btnCancelarFatura.addClickListener((e) -> {
			if (grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione uma fatura para cancelar");
				return;
			} else {
				CobrancaFatura cf = grid.getSelectedItems().iterator().next();
				if (!cf.getStatus().equals(StatusPagamento.EM_ABERTO)) {
					UIUtils.showNotification("Fatura não permite cancelamento");
					return;
				}
				// Opens the justification dialog. The service call happens only when it is saved.
				update(cf, TipoUpdateFaturaEnum.CANCELAMENTO);
			}
		});
		//FIM CANCELAR
		
		//INICIO  NOVA FATURA
		final Button btnNovaFatura = UIUtils.createSmallButton("Fatura Avulsa");
		btnNovaFatura.setEnabled(false);
		btnNovaFatura.setVisible(financeiro );
		btnNovaFatura.addClickListener((e) -> {
			// A new CobrancaFatura has a null id, so openInvoice takes its create branch.
			openInvoice(ca, new CobrancaFatura());
		});
		//FIM  NOVA FATURA
		
		grid = new Grid<>(CobrancaFatura.class);
		grid.setWidthFull();
		// With no arguments this removes the columns generated from bean properties, leaving only
		// the columns added below.
		grid.setColumns();

		grid.addColumn(new TextRenderer<>(p -> Long.toString(p.getId()))).setHeader("Criação").setFlexGrow(0).setWidth("160px");

		// Checks run in order: cancelled, then manually settled, then any other non-open status
		// shown as paid. Only open invoices get a payment link: PIX, then boleto.
		grid.addComponentColumn(item -> {
			if (item.getStatus().equals(StatusPagamento.CANCELADO)) {
				return new Span("Cancel");
			}
			if (item.getStatus().equals(StatusPagamento.BAIXA_MANUAL)) {
				return new Span("Baixa Manual");
			}
			if (!item.getStatus().equals(StatusPagamento.EM_ABERTO)) {
				return new Span("Pago");
			} else {
				if (item.getTipo().equals(CobrancaTipoEnum.PIX)) {
					// The bank service is called each time an open PIX row is rendered.
					Invoice invoice = bankService.getInvoice(item.getStarkId());
					Anchor anchor = new Anchor(invoice.link);
					anchor.setText("PIX");
					anchor.setTitle("Abrir PIX para pagamento");
					// The anchor is hidden when the bank returns no payment link.
					anchor.setVisible(invoice.link != null);
					anchor.setTarget("_blank");
					return anchor;
				} else if (item.getStarkId() == null || item.getStarkId().isEmpty()) {
					return new Span("");
				} else {
					Boleto boleto = bankService.getBoleto(item.getStarkId());

					Anchor anchor = new Anchor("https://cobranca.example/boletolink-detail/" + boleto.id);
					anchor.setText("BOLETO");
					anchor.setTitle("Baixar Boleto");
					// The anchor is built from the boleto id and is hidden when that id is null.
					anchor.setVisible(boleto.id != null);
					anchor.setTarget("_blank");
					return anchor;
				}
			}
		}).setHeader("Pagar").setFlexGrow(0).setWidth("130px");
		
		if (financeiro) {
			// The observation text can be long, so a wrapping span is used and the column is shown
			// only to finance logins.
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getObservacao()))).setHeader("Observação").setFlexGrow(0).setWidth("250px");
		}
		
		final Button btnContrato = UIUtils.createSmallButton(VaadinIcon.FILE_TEXT_O, "Contrato");
		btnContrato.addClickListener(e->{
			// The contract ships with the program beside the export templates.
			StreamResource contrato = new StreamResource("contrato_neosales.pdf", () -> StorageUtil.getObjectModelo("contrato_neosales.pdf"));
			// The resource is registered in the current session, and the page opens its generated
			// URI in a new tab.
			UI.getCurrent().getPage().open(VaadinSession.getCurrent().getResourceRegistry().registerResource(contrato).getResourceUri().toString(), "_blank");
		});
		
		// Only the date part of the creation timestamp is shown, formatted with the same Brazilian
		// pattern as the other date columns.
		grid.addColumn(new TextRenderer<>(p -> p.getDataHoraCriacao() == null ? "" : p.getDataHoraCriacao().toLocalDate().format(FormatDate.DATE_BR.toDTF()))).setHeader("Criação").setFlexGrow(0).setWidth("160px");

		grid.addColumn(new TextRenderer<>(p -> p.getDataVencimento() == null ? "" : p.getDataVencimento().format(FormatDate.DATE_BR.toDTF()))).setHeader("Vencimento").setFlexGrow(0).setWidth("160px");

		grid.addColumn(new TextRenderer<>(p -> p.getValor() == null ? "" : p.getValor().toString())).setHeader("Valor").setFlexGrow(0).setWidth("150px");

		// There are three states. A stored PDF link gives a download anchor. A tax-note id with no
		// PDF shows "Cancelado" or "Processando" depending on the invoice status. No id at all
		// gives a button that requests issuing.
		grid.addComponentColumn(item -> {

			if (item.getLinkPdfEnotas() != null && !item.getLinkPdfEnotas().isEmpty()) {
				Anchor anchor = new Anchor(item.getLinkPdfEnotas());
				anchor.setText("Baixar");
				anchor.setTitle("Baixar PDF da Nota fiscal");
				anchor.setVisible(item.getLinkPdfEnotas() != null && !item.getLinkPdfEnotas().isEmpty());
				anchor.setTarget("_blank");
				return anchor;
			} else if (item.getEnotasId() != null && !item.getEnotasId().isEmpty()) {
				if(item.getStatus().equals(StatusPagamento.CANCELADO)) {
					return new Span("Cancelado");
				} else {
					return new Span("Processando");
				}

			} else {//Gerar Nota fiscal
				Button btnGerarNF = UIUtils.createSmallButton("Gerar");
				// The button shows only for invoices that are not cancelled and were created after
				// a fixed cutoff. An invoice with no creation timestamp never gets it.
				btnGerarNF.setVisible((item.getEnotasId() == null || item.getEnotasId().isEmpty()) 
						&&  !item.getStatus().equals(StatusPagamento.CANCELADO)
						&& item.getDataHoraCriacao() != null
						&& item.getDataHoraCriacao().toLocalDate().isAfter(DateTimeUtil.toDate("2021-03-01", FormatDate.US_DATE)));
				btnGerarNF.addClickListener(e -> {
					// After the request, the grid is reloaded so the row shows whatever state the
					// service stored.
					cobrancaFaturaService.emitirNota(item);
					UIUtils.showNotification("Emissão de nota fiscal solicitada, dentro de instantes será enviada no seu e-mail");
					povoa(ca);
				});
				return btnGerarNF;
			}
		}).setHeader("NF").setFlexGrow(0).setWidth("180px");
		
		// Shows the raw enum constant name.
		grid.addColumn(new TextRenderer<>(p -> p.getStatus().name())).setHeader("status").setFlexGrow(0).setWidth("190px");

		// These two columns read the owning subscription of each invoice row.
		grid.addColumn(new TextRenderer<>(p -> p.getCobrancaAssinatura().getCpfCnpj())).setHeader("CPF-CNPJ").setFlexGrow(0).setWidth("160px");

		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getCobrancaAssinatura().getNome()))).setHeader("Cliente").setFlexGrow(0).setWidth("250px");

		grid.addColumn(new TextRenderer<>(p -> p.getDataPagamento() == null ? "" : p.getDataPagamento().format(FormatDate.DATE_BR.toDTF()))).setHeader("Pagamento").setFlexGrow(0).setWidth("160px");

		grid.addColumn(new TextRenderer<>(p -> p.getValorPago() == null ? "" : p.getValorPago().toString())).setHeader("Valor Pago").setFlexGrow(0).setWidth("180px");

		// A true avulsa flag marks a one-off invoice; any other value is shown as monthly.
		grid.addColumn(new TextRenderer<>(p -> p.getAvulsa() ?  "Avulsa" : "Mensal")).setHeader("Tipo").setFlexGrow(0).setWidth("140px");
		
	
		// A fixed HTML banner with a contact link. It is set through innerHTML and added only for
		// a delinquent subscription.
		Div divInadimplencia = new Div();
		divInadimplencia.getElement().setProperty("innerHTML", "<span><h4>Há mensalidade(s) em aberto."
				+ "Por favor entre em contato com Financeiro(Joana)</h4> <a href=\"https://wa.me/550000000000\" data-toggle=\"tooltip\" target=\"_blank\" title=\"Financeiro\"><img src=\"images/whats30.png\"></a></span>");
		
		lay.add(new HorizontalContainer(btnContrato,UIUtils.createHeader("Faturas geradas")).setNoWrap());
		if(ca != null && ca.isInadimplente()){
			lay.add(divInadimplencia);
		}
		
		
		// The toolbar order here is the order of the buttons on screen.
		lay.add(new HorizontalContainer(btnClose, btnNovaFatura, btnCancelarFatura, btnAlterar, btnBaixar), grid);
		
		// Loads the initial rows once all columns exist.
		povoa(ca);
		
		return lay;
	}

	/**
	 * Replaces all grid rows with the service result for ca, which may be null.
	 */
	private void povoa(CobrancaAssinatura ca) {
		grid.setItems(cobrancaFaturaService.getByCobrancaAssinatura(ca));
	}

	/**
	 * Serves both creating and editing. A null cf id means create. Defaults come from cf, then
	 * from the subscription type and today plus eight days. Opened on the 10th, a new invoice's
	 * due date defaults to the 18th.
	 */
	private void openInvoice(CobrancaAssinatura ca, CobrancaFatura cf) {
		Dialog d = new Dialog();
		valor = new NumberField("Valor Fatura");
		valor.setValue(cf.getValor() == null ? null : cf.getValor().doubleValue());
		cbTipo = new ComboBox<>("Tipo", CobrancaTipoEnum.values());
		cbTipo.setItemLabelGenerator((i) -> i.name());
		// The type is locked when editing, because a saved invoice's type is not changed here.
		cbTipo.setEnabled(cf.getId() == null);
		cbTipo.setValue(cf.getTipo() == null ? ca.getTipo() : cf.getTipo());
		dataVencimento = new DatePicker();
		dataVencimento.setLabel("Vencimento");
		dataVencimento.setValue(cf.getDataVencimento() == null ? LocalDate.now().plusDays(8) : cf.getDataVencimento());
		dataVencimento.setLocale(UIUtils.getLocale());
		TextArea ta = new TextArea("Justificativa");
		ta.setWidth("100%");
		ta.setHeight("200px");
		Button b = UIUtils.createSmallButton(cf.getId() == null ? "Criar Fatura" : "Alterar Fatura");
		b.addClickListener(bc -> {
			// Fields are checked in order and the first failure stops the save. For example, an
			// empty or zero value is rejected before the date is checked.
			if (valor.getValue() == null || valor.getValue() <= 0) {
				UIUtils.showNotification("Valor não pode ser zero.");
				return;
			}
			if (dataVencimento.getValue() == null) {
				UIUtils.showNotification("Informe uma data de vencimento");
				return;
			}
			if(cbTipo.getValue() == null) {
				UIUtils.showNotification("Selecione o tipo");
				return;
			}
			if (ta.getValue() == null || ta.getValue().isEmpty()) {
				UIUtils.showNotification("Informe uma justificativa");
				return;
			}
			// The old values are kept so the in-memory edit can be undone if the service throws.
			final BigDecimal valorAnterior = cf.getValor();
			final LocalDate vencimentoAnterior = cf.getDataVencimento();
			try {
				if(cf.getId() == null) {
					// The create branch leaves cf untouched and prefixes the justification before
					// passing it to the service.
					cobrancaFaturaService.criarFaturaAvulsa(ca, BigDecimal.valueOf(valor.getValue()), cbTipo.getValue(), dataVencimento.getValue(),  "Criação Fatura Avulsa: " + ta.getValue());
					UIUtils.showNotification("Fatura criada com sucesso");
				} else {
					// The edit branch writes the new values into cf before the service call.
					cf.setValor(BigDecimal.valueOf(valor.getValue()));
					cf.setDataVencimento(dataVencimento.getValue());
					cobrancaFaturaService.updateFatura(getEu(), cf, "Alteração " + ta.getValue());
					UIUtils.showNotification("Fatura Alterada com sucesso");
				}
				povoa(ca);
				// The dialog closes only after the service call succeeded; on failure it stays
				// open with the input and the error appears as a notification.
				d.close();
			} catch (Exception ex) {
				// Restores cf so the grid row does not show values that were not saved.
				cf.setValor(valorAnterior);
				cf.setDataVencimento(vencimentoAnterior);
				UIUtils.showNotification(ex.getMessage());
			}
		});
		Button c = UIUtils.createSmallButton("Fechar");
		c.addClickListener(close -> {
			d.close();
		});

		d.add(new VerticalContainer(UIUtils.createHeader("Fatura Avulsa"), cbTipo, valor, dataVencimento, ta,
				new FooterContainer(c, b)));
		d.open();

	}

	/**
	 * Opens a justification dialog and acts only when it is saved. For BAIXA, the caller must
	 * already have set the payment fields on cf, because this method only persists them.
	 */
	private void update(CobrancaFatura cf, TipoUpdateFaturaEnum tipo) {
		Dialog d = new Dialog();
		d.add(UIUtils.createHeader(tipo.equals(TipoUpdateFaturaEnum.CANCELAMENTO) ? "CANCELAMENTO DE FATURA" : "BAIXA MANUAL"));

		TextArea ta = new TextArea("Justificativa");
		ta.setWidth("100%");
		ta.setHeight("200px");

		Button bClose = UIUtils.createSmallButton("Fechar");
		bClose.addClickListener(close -> {
			d.close();
		});
		Button bSave = UIUtils.createSmallButton("Salvar");
		bSave.addClickListener(e -> {
			if (ta.getValue() == null || ta.getValue().isEmpty()) {
				UIUtils.showNotification("Informe uma justificativa para a ação");
				return;
			}
			if(tipo.equals(TipoUpdateFaturaEnum.CANCELAMENTO)) {
				// The service receives the current user from getEu and the prefixed justification.
				cobrancaFaturaService.cancelarFatura(getEu(), cf, "Cancelamento " + ta.getValue());
				UIUtils.showNotification("Fatura cancelada com sucesso");
			} else if(tipo.equals(TipoUpdateFaturaEnum.BAIXA)) {
				cobrancaFaturaService.updateFatura(getEu(), cf, "Baixa Manual: " + ta.getValue());
				// After a manual settlement, the delinquency of the subscription's CPF/CNPJ is
				// checked again.
				cobrancaService.checarInadimplencia(cf.getCobrancaAssinatura().getCpfCnpj());
				UIUtils.showNotification("Baixado com sucesso");
			}
			// Reloads using the invoice's own subscription rather than the one passed to create.
			povoa(cf.getCobrancaAssinatura());
			d.close();
		});

		d.add(ta, new FooterContainer(bClose, bSave));
		d.open();

	}

	/**
	 * Chooses the dialog header and the service call used by update.
	 */
	static enum TipoUpdateFaturaEnum{
		CANCELAMENTO,
		BAIXA;
	}
}
