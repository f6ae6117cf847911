/*
 * Shows a Vaadin page that lists subscriptions in a lazily loaded GridCrud, with a toolbar of
 * filters, read-only summary totals, and actions that open the edit form, the invoice dialog,
 * attachment views and confirmation dialogs for status and block changes. The constructor only
 * stores services and wires a refresh for when the form closes; the page content is built on
 * attach, and only for an authenticated user whose login the service accepts. Each grid refresh
 * asks the crud listener for a new data provider, which first fills the totals through povoa and
 * then reads the current filter values for paged fetch and count calls. The inadimplentes and
 * divergentes flags are state shared between the toolbar buttons and those callbacks. Status,
 * block and invoice actions pass through checkOwner before doing anything.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaValorDTO;
import br.com.quabedex.app.features.cobranca.model.ProprietarioEnum;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaAnexoService;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.CurrencyUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "assinatura", layout = MainLayout.class)
@PageTitle("Assinatura")
@RolesAllowed("ASSINATURA_VIEW")
public class CobrancaAssinaturaView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final CobrancaAssinaturaService cas;
	private final CobrancaAssinaturaAnexoService caas;
	private final CobrancaAssinaturaFormView formView;
	private final CobrancaFaturaScreen cobrancaFaturaScreen;
	/**
	 * Holds the listener this view last put on the invoice screen's close button, so openScreen
	 * can remove it before registering the next one.
	 */
	private Registration closeRegistration;

	/**
	 * Created in createContent, so it stays null until the view is attached with permission.
	 */
	private GridCrud<CobrancaAssinatura> crud;
	/**
	 * At most one of these two flags is true: the Inadimplentes and Divergentes buttons each set
	 * one and clear the other, and Pesquisar clears both. The fetch and count callbacks read them
	 * when they run, not when the provider is built.
	 */
	private boolean inadimplentes = false;
	private boolean divergentes = false;
	private TextField txtAssinaturasAtivas;
	private TextField txtFaturasVencidas;
	private TextField txtAssinaturasVencidas;
	private TextField txtAGerar;
	private TextField txtAvencer;
	private TextField txtPago;

	private DatePicker pagamentoIni;
	private DatePicker pagamentoFim;

	@Autowired
	public CobrancaAssinaturaView(CobrancaAssinaturaService cobrancaAssinaturaService,
			CobrancaAssinaturaFormView formView, CobrancaFaturaScreen cobrancaFaturaScreen,
			CobrancaAssinaturaAnexoService caas) {

		this.caas = caas;
		this.cas = cobrancaAssinaturaService;
		this.cobrancaFaturaScreen = cobrancaFaturaScreen;
		this.formView = formView;
		// Refreshes the grid whenever the form closes, so new or edited subscriptions show up.
		// This dereferences crud, which exists by then because the form is only opened from
		// buttons built in createContent.
		formView.addOpenedChangeListener(close -> {
			if (!close.isOpened())
				crud.refreshGrid();
		});
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The content is rebuilt on every attach. When the check fails, only a notification is
		// shown and the view content is left unset.
		if (autenticado() && cas.temPermissao(getUsuario().getLogin())) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {

		VerticalContainer containerV = new VerticalContainer();
		containerV.setHeightFull();

		// Both pickers bound the first-payment date filter and go to the service unchanged; an
		// empty picker passes null.
		pagamentoIni = new DatePicker();
		pagamentoIni.setId("primeiroPagamento");
		pagamentoIni.setLabel("Primeiro Pagto Ini");
		pagamentoIni.setLocale(UIUtils.getLocale());

		pagamentoFim = new DatePicker();
		pagamentoFim.setId("primeiroPagamento");
		pagamentoFim.setLabel("Primeiro Pagto Fim");
		pagamentoFim.setLocale(UIUtils.getLocale());

		// informativos
		txtPago = new TextField("Pago no Mês");
		// These fields only display values; povoa rewrites all of them each time the grid builds
		// its data provider.
		txtPago.setReadOnly(true);
		txtAvencer = new TextField("Gerados a Vencer no Mes");
		txtAvencer.setReadOnly(true);

		txtFaturasVencidas = new TextField("Faturas Vencidas");
		txtFaturasVencidas.setReadOnly(true);

		txtAssinaturasAtivas = new TextField("Assinaturas Ativas");
		txtAssinaturasAtivas.setReadOnly(true);

		txtAssinaturasVencidas = new TextField("Assinaturas Inadimplentes");
		txtAssinaturasVencidas.setReadOnly(true);
		txtAssinaturasVencidas.setWidth("120px");
		
		txtAGerar = new TextField("A gerar no mes");
		txtAGerar.setReadOnly(true);

		containerV.add(new HorizontalContainer(txtAssinaturasAtivas, txtPago, txtAvencer, txtAGerar, txtFaturasVencidas,
				txtAssinaturasVencidas));

		// Searching clears both special flags, so a normal search always leaves the delinquent or
		// divergent listing. Pressing ENTER in either text filter triggers this button through
		// click().
		Button btnRefresh = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
		btnRefresh.addClickListener(e -> {
			inadimplentes = false;
			divergentes = false;
			crud.refreshGrid();
		});

		TextField filterName = new TextField("Nome");
		filterName.setClearButtonVisible(true);
		filterName.addKeyDownListener(Key.ENTER, e -> btnRefresh.click());

		TextField filterCnpj = new TextField("CPF-CNPJ");
		filterCnpj.setClearButtonVisible(true);
		filterCnpj.addKeyDownListener(Key.ENTER, e -> btnRefresh.click());

		// os filtros de nome e CPF-CNPJ sao exclusivos: preencher um limpa o outro
		filterName.addValueChangeListener(e -> {
			if (!e.getValue().isEmpty())
				filterCnpj.setValue("");
		});
		filterCnpj.addValueChangeListener(e -> {
			if (!e.getValue().isEmpty())
				filterName.setValue("");
		});

		// The built-in form and buttons of this GridCrud are hidden further down; it serves as a
		// lazy grid with a toolbar.
		crud = new GridCrud<>(CobrancaAssinatura.class);

		RadioButtonGroup<String> rbAtivo = new RadioButtonGroup<>();
		rbAtivo.setItems("Ignorar", "Ativo", "Inativo");
		// Starts on Ativo, so the first load lists only active subscriptions; getDataProvider maps
		// the three labels to a filter value.
		rbAtivo.setValue("Ativo");

		// Menus

		Button btnAdicionar = UIUtils.createSmallButton(VaadinIcon.PLUS, "Nova assinatura");
		btnAdicionar.addClickListener(e -> {
			formView.abrir(new CobrancaAssinatura());
		});

		Button btnEditar = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar assinatura");
		btnEditar.addClickListener(e -> {
			// Only the first selected item is used when the selection holds more than one.
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma assinatura para editar");
				return;
			}
			formView.abrir(crud.getGrid().getSelectedItems().iterator().next());
		});

		Button btnInadimplentes = UIUtils.createSmallButton("Inadimplentes");
		btnInadimplentes.addClickListener(e -> {
			inadimplentes = true;
			divergentes = false;
			crud.refreshGrid();
		});

		Button btnDivergente = UIUtils.createSmallButton("Divergentes");
		btnDivergente.addClickListener(e -> {
			divergentes = true;
			inadimplentes = false;
			crud.refreshGrid();
		});

		Button btnFaturas = UIUtils.createSmallButton("Faturas");
		btnFaturas.addClickListener(e -> {
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma assinatura para verificar as faturas");
				return;
			}
			CobrancaAssinatura ca = crud.getGrid().getSelectedItems().iterator().next();
			// Opens the invoices only when checkOwner accepts the current user; otherwise nothing
			// happens and no message is shown.
			if (checkOwner(ca)) {
				openScreen(ca);
			}
		});

		crud.getCrudLayout().addToolbarComponent(new HorizontalContainer(rbAtivo, filterName, filterCnpj, pagamentoIni,
				pagamentoFim, btnRefresh, btnAdicionar, btnEditar, btnFaturas, btnInadimplentes, btnDivergente));

		// Grid

		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			Button btn = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Ver anexos");
			btn.addClickListener(e -> {
				new CobrancaAssinaturaAnexoView(caas, getEu(), p);
			});
			return btn;
		})).setHeader("Anexos").setFlexGrow(0).setWidth("100px");

		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			Button btn;
			// The icon reflects the stored delinquency flag, which the service rechecks when the
			// invoice dialog is closed in openScreen.
			if (p.isInadimplente()) {
				Icon icon = new Icon(VaadinIcon.FROWN_O);
				icon.setColor(Color.RED.getValue());
				btn = new Button(icon);
				btn.getElement().setProperty("title", "INADIMPLENTE");
			} else {
				Icon icon = new Icon(VaadinIcon.SMILEY_O);
				icon.setColor(Color.GREEN.getValue());
				btn = new Button(icon);
				btn.getElement().setProperty("title", "ADIMPLENTE");
			}
			return btn;
		})).setHeader("Financeiro").setFlexGrow(0).setWidth("100px");

		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			Button btn;
			if (p.getAtivo()) {
				Icon icon = new Icon(VaadinIcon.CHECK_CIRCLE);
				icon.setColor(Color.GREEN.getValue());
				btn = new Button(icon);
				btn.getElement().setProperty("title", "ATIVO, clique para Desativar");
			} else {
				Icon icon = new Icon(VaadinIcon.BAN);
				icon.setColor(Color.RED.getValue());
				btn = new Button(icon);
				btn.getElement().setProperty("title", "INATIVO, clique para Ativar");
			}
			btn.addClickListener(e -> {

				if (!checkOwner(p)) {
					return;
				}

				// The message is built from the item's state at click time. Confirming calls the
				// service and then refreshes the grid, so this column re-renders with the new
				// icon; cancelling only closes the dialog.
				ConfirmationDialog cd = new ConfirmationDialog("Mudar status",
						"Esta assinatura está <B>" + (p.getAtivo() ? "ATIVA" : "INATIVA") + "</B><BR>Deseja <B>"+ (p.getAtivo()? "INATIVAR?" : "ATIVAR?</B>"));
				cd.getCancel().addClickListener(cancel -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(conf -> {
					cas.changeStatus(getEu(), p);
					crud.refreshGrid();
					cd.close();
				});
			});
			return btn;
		})).setHeader("Ativo").setFlexGrow(0).setWidth("100px");

		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			Button btn;
			if (!p.isBloqueado()) {
				Icon icon = new Icon(VaadinIcon.CHECK_CIRCLE);
				icon.setColor(Color.GREEN.getValue());
				btn = new Button(icon);
				btn.getElement().setProperty("title", "LIBERADO, clique para Bloquear");
			} else {
				Icon icon = new Icon(VaadinIcon.BAN);
				icon.setColor(Color.RED.getValue());
				btn = new Button(icon);
				btn.getElement().setProperty("title", "BLOQUEADO, clique para Liberar");
			}
			btn.addClickListener(e -> {

				if (!checkOwner(p)) {
					return;
				}

				// Same flow as the status column: owner check, confirmation built from the current
				// block state, service call on confirm, then a grid refresh.
				ConfirmationDialog cd = new ConfirmationDialog("Bloqueio", "Esta assinatura está <B>"
						+ (p.isBloqueado() ? "BLOQUEADA" : "LIBERADA") + "</B><BR>Deseja <B>"
						+ (p.isBloqueado() ? "LIBERAR?" : "BLOQUEAR?</B>"));
				cd.getCancel().addClickListener(cancel -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(conf -> {
					cas.changeBloqueio(getEu(), p);
					crud.refreshGrid();
					cd.close();
				});
			});
			return btn;
		})).setHeader("Bloqueio").setFlexGrow(0).setWidth("100px");

		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			// Enum columns show the constant name, or an empty cell when the value is null.
			return p.getProprietario() == null ? "" : p.getProprietario().name();
		})).setHeader("Proprietário").setFlexGrow(0).setWidth("100px");

		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getTipo() == null ? "" : p.getTipo().name();
		})).setHeader("Tipo").setFlexGrow(0).setWidth("100px");

		// Columns added by property name take their header from the grid's default for that
		// property.
		crud.getGrid().addColumn("valorMensal").setFlexGrow(0).setWidth("160px");
		crud.getGrid().addColumn("valorDesconto").setFlexGrow(0).setWidth("160px");

		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getDescontoAte() == null ? "" : p.getDescontoAte().format(FormatDate.DATE_BR.toDTF());
		})).setHeader("Desconto Até").setFlexGrow(0).setWidth("180px");

		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getNome());
		})).setHeader("Nome").setFlexGrow(0).setWidth("300px");

		crud.getGrid().addColumn("cpfCnpj").setWidth("180px").setFlexGrow(0);

		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getProximoVencimento() == null ? ""
					: p.getProximoVencimento().format(FormatDate.DATE_BR.toDTF());
		})).setHeader("Próximo").setFlexGrow(0).setWidth("180px");

		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getDataCriacao() == null ? "" : p.getDataCriacao().format(FormatDate.DATE_BR.toDTF());
		})).setHeader("Criação").setFlexGrow(0).setWidth("150px");

		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getPrimeiroPagamento() == null ? ""
					: p.getPrimeiroPagamento().format(FormatDate.DATE_BR.toDTF());
		})).setHeader("1o Pgto").setFlexGrow(0).setWidth("150px");

		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getVendedor());
		})).setHeader("Vendedor").setFlexGrow(0).setWidth("150px");

		// No properties are shown in the built-in form, and the next four lines hide its buttons;
		// creating and editing go through formView instead.
		crud.getCrudFormFactory().setVisibleProperties();

		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(false);
		crud.getFindAllButton().setVisible(false);

		crud.setCrudListener(new LazyCrudListener<CobrancaAssinatura>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<CobrancaAssinatura, Void> getDataProvider() {

				// Because the provider is rebuilt on each refresh, the summary totals are
				// refreshed at the same moments as the grid.
				povoa();

				// Maps Ignorar to null (no filter), Ativo to true and Inativo to false. This value
				// is captured once per provider, so a new radio choice only applies after a
				// refresh.
				Boolean ativo = rbAtivo.getValue().equals("Ignorar") ? null : rbAtivo.getValue().equals("Ativo");
				// Fetch and count receive the same filter arguments, so the row count matches the
				// rows served. The CPF-CNPJ filter goes through StringUtil.numbersOnly before
				// reaching the service. OffsetBasedPageRequest turns the grid query's offset and
				// limit into a pageable, and the long count is cast to int for Vaadin.
				return DataProvider
						.fromCallbacks(query -> cas
								.getAssinaturas(ativo, filterName.getValue(),
										filterCnpj.getValue() != null ? StringUtil.numbersOnly(filterCnpj.getValue())
												: filterCnpj.getValue(),
										inadimplentes, divergentes, pagamentoIni.getValue(), pagamentoFim.getValue(),
										new OffsetBasedPageRequest(query))
								.stream(),
								query -> (int) cas.countAssinaturas(ativo, filterName.getValue(),
										filterCnpj.getValue() != null ? StringUtil.numbersOnly(filterCnpj.getValue())
												: filterCnpj.getValue(),
										inadimplentes, divergentes, pagamentoIni.getValue(), pagamentoFim.getValue()));
			}

			// These callbacks do nothing because the built-in add, update and delete buttons are
			// hidden. Changes are made through formView and the service calls in the grid columns.
			@Override
			public CobrancaAssinatura add(CobrancaAssinatura e) {
				return null;
			}

			@Override
			public CobrancaAssinatura update(CobrancaAssinatura e) {
				return null;
			}

			@Override
			public void delete(CobrancaAssinatura e) {
			}
		});

		containerV.add(crud);
		return containerV;
	}

	// assinatura nova recebe o proprietario do usuario logado; as demais so podem ser alteradas pelo proprietario
	private boolean checkOwner(CobrancaAssinatura ca) {
		// A null subscription is never editable.
		if (ca == null) {
			return false;
		}

		// A record with neither an id nor an owner is treated as new. It gets an owner chosen from
		// the current login: one login substring maps to one enum constant, and every other login
		// maps to the other constant. The method then returns true.
		if (ca.getProprietario() == null && ca.getId() == null) {
			ca.setProprietario(getUsuario().getLogin().contains("alfredo") ? ProprietarioEnum.RICARDO: ProprietarioEnum.JERIAM);
			return true;
		}

		// For every other record, the check passes only when the login contains one of two
		// substrings and the owner is the constant paired with it. A saved record without an owner
		// is therefore refused.
		if ( getUsuario().getLogin().contains("alfredo") && ProprietarioEnum.RICARDO.equals(ca.getProprietario())
			||getUsuario().getLogin().contains("bento") && ProprietarioEnum.JERIAM.equals(ca.getProprietario()) ) {
			return true;
		}
		return false;
	}

	/**
	 * Makes six service calls. A null result leaves its field empty. The delinquent-subscriptions
	 * field shows only the count; the others show the count, a space, and the value formatted by
	 * CurrencyUtil. If any call throws, the remaining fields are not updated, fields already set
	 * keep their new values, and the grid load continues.
	 */
	private void povoa() {
		try {
			CobrancaValorDTO assinaturasAtivas = cas.getAssinaturasWithOutNeo(true);
			CobrancaValorDTO faturasVencidas = cas.getFaturasVencidas();
			CobrancaValorDTO assinaturasVencidas = cas.getAssinaturasVencidas();
			CobrancaValorDTO mensalAvencer = cas.getMensalAvencer();
			CobrancaValorDTO mensalPago = cas.getMensalPago();
			CobrancaValorDTO aGerar = cas.getAGerar();

			txtAssinaturasAtivas.setValue(assinaturasAtivas == null ? ""
					: assinaturasAtivas.getQuantidade() + " " + CurrencyUtil.toCurrencyWithR$(assinaturasAtivas.getValor()));
			txtFaturasVencidas.setValue(faturasVencidas == null ? "" : faturasVencidas.getQuantidade() + " " + CurrencyUtil.toCurrencyWithR$(faturasVencidas.getValor()));
			txtAssinaturasVencidas.setValue(assinaturasVencidas == null ? "" : assinaturasVencidas.getQuantidade().toString());
			txtAvencer.setValue(mensalAvencer == null ? "" : mensalAvencer.getQuantidade() + " " + CurrencyUtil.toCurrencyWithR$(mensalAvencer.getValor()));
			txtPago.setValue(mensalPago == null ? "" : mensalPago.getQuantidade() + " " + CurrencyUtil.toCurrencyWithR$(mensalPago.getValor()));
			txtAGerar.setValue(aGerar == null ? "" : aGerar.getQuantidade() + " " + CurrencyUtil.toCurrencyWithR$(aGerar.getValor()));
		} catch (Exception e) {
		}
	}

	private void openScreen(CobrancaAssinatura ca) {
		// A new dialog is created on each call, and its content comes from a fresh
		// cobrancaFaturaScreen.create call for the chosen subscription.
		Dialog d = new Dialog();
		d.setWidth("1024px");
		d.setHeight("900px");
		d.add(cobrancaFaturaScreen.create(ca, getEu()));
		Button btnClose = cobrancaFaturaScreen.getBtnClose();
		// Removing the earlier registration keeps a close click from running handlers tied to
		// dialogs and subscriptions from previous openings.
		if (closeRegistration != null)
			closeRegistration.remove();
		closeRegistration = btnClose.addClickListener(e -> {
			d.close();
			// checar inadimplencia e divergencia da assinatura
			cas.checarInadimplencia(ca.getCpfCnpj());
			cas.checarDivergencia(ca.getCpfCnpj());
		});
		d.open();
	}
}
